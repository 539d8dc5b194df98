/*
 * Carries a chat id as a Bus.Event, fixed at construction with no setter.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class ShopRequest implements Bus.Event {

    private String chatId;

    public ShopRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
