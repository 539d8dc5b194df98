/*
 * Carries a chat string as a Bus.Event; the field is named chat and is read through getChat.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class UserTypingMsgRequest implements Bus.Event {

    private String chat;

    public UserTypingMsgRequest(String chat) {
        this.chat = chat;
    }

    public String getChat() {
        return chat;
    }
}
