/*
 * Carries the id of a chat to leave as a Bus.Event; the id is set once and has no setter.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class LeaveChatRequest implements Bus.Event {

    private String chatId;

    public LeaveChatRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
