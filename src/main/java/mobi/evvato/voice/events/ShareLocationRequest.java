/*
 * Wraps one FMessage as a Bus.Event; the message is set only in the constructor and read through
 * getMsg.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

public class ShareLocationRequest implements Bus.Event {

    private FMessage msg;

    public ShareLocationRequest(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
