/*
 * Wraps one FMessage as a Bus.Event request; the constructor stores the reference as given rather
 * than copying it.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

public class MsgSendRequest implements Bus.Event {

    private FMessage msg;

    public MsgSendRequest(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
