package mobi.evvato.voice.events;

import java.util.List;

import mobi.evvato.voice.Bus;

/**
 * Removes members from a chat; the id list is kept by reference.
 */
public class ChatCtRemoveRequest implements Bus.Event {

    private String chatId;
    private List<String> userIds;

    public ChatCtRemoveRequest(String chatId, List<String> userIds) {
        this.chatId = chatId;
        this.userIds = userIds;
    }

    public String getChatId() {
        return chatId;
    }

    public List<String> getUserIds() {
        return userIds;
    }
}
