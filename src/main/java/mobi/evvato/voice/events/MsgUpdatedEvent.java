/*
 * Pairs a former message id with an FMessage in one Bus.Event. The old id is held apart from the
 * message itself, so a receiver gets both values.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

public class MsgUpdatedEvent implements Bus.Event {

    private String oldMsgId;
    private FMessage msg;

    public MsgUpdatedEvent(String oldMsgId, FMessage msg) {
        this.oldMsgId = oldMsgId;
        this.msg = msg;
    }

    public String getOldMsgId() {
        return oldMsgId;
    }

    public FMessage getMsg() {
        return msg;
    }
}
