package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Asks to edit the profile of a group chat.
 */
public class ChangeChatInfoRequest implements Bus.Event {

    private String chatId;

    public ChangeChatInfoRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
