/*
 * Carries a chat id, a message id and a begin flag as one Bus.Event. The only constructor requires
 * all three values, and none of them can change afterwards.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SendVibroRequest implements Bus.Event {

    private String chatId;
    private String msgId;
    private boolean isBegin;

    public SendVibroRequest(String chatId, String msgId, boolean isBegin) {
        this.chatId = chatId;
        this.msgId = msgId;
        this.isBegin = isBegin;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getChatId() {
        return chatId;
    }

    public boolean isBegin() {
        return isBegin;
    }
}
