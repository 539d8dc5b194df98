package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Answer to Add2ChatRequest; a null chatId means the users were not added.
 */
public class Add2ChatResponseEvent implements Bus.Event {

    private String chatId;

    public Add2ChatResponseEvent(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
