/*
 * Bus event wrapping one FMessage set at construction; getMsg returns it unchecked, null included.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

/**
 * Carries the company's answer message by reference.
 */
public class CallCompanyResponseEvent implements Bus.Event {

    private FMessage msg;

    public CallCompanyResponseEvent(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
