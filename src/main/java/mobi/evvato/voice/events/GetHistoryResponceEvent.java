package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Says that the history of a chat is stored; chatId must not be null.
 */
public class GetHistoryResponceEvent implements Bus.Event {

    private String chatId;

    public GetHistoryResponceEvent(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
