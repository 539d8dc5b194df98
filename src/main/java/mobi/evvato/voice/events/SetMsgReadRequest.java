/*
 * Wraps one FMessage as a Bus.Event request; the message reference is stored and returned
 * unchanged.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

public class SetMsgReadRequest implements Bus.Event {

    private FMessage msg;

    public SetMsgReadRequest(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
