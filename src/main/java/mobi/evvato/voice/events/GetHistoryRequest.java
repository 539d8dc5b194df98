package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Asks for a chat's message history; the answer arrives as GetHistoryResponceEvent.
 */
public class GetHistoryRequest implements Bus.Event {

    private String chatId;

    public GetHistoryRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
