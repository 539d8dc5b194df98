package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Says that a user is typing in a chat.
 */
public class UserTypingMsgReceiveEvent implements Bus.Event {

    private String chatId;
    private String userId;

    public UserTypingMsgReceiveEvent(String chatId, String userId) {
        this.chatId = chatId;
        this.userId = userId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getUserId() {
        return userId;
    }
}
