package mobi.evvato.voice.events;

import java.util.List;

import mobi.evvato.voice.Bus;

/**
 * Asks to add users to a chat; chatId may be null and the id list is kept by reference.
 */
public class Add2ChatRequest implements Bus.Event {

    private String chatId;
    private List<String> userIds;

    public Add2ChatRequest(String chatId, List<String> userIds) {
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
