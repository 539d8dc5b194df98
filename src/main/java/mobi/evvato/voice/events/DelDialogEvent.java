package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Names the chat that was deleted.
 */
public class DelDialogEvent implements Bus.Event {

    private String chatId;

    public DelDialogEvent(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
