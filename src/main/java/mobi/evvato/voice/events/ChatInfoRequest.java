package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Asks for a chat's info; the answer arrives as ChatInfoResponseEvent.
 */
public class ChatInfoRequest implements Bus.Event {

    private String chatId;

    public ChatInfoRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
