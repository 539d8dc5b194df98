package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

/**
 * Adds or updates one contact, given either by id or as a whole user. The field a constructor
 * doesn't take stays null.
 */
public class ChangeContactRequest implements Bus.Event {

    private String userId;
    private ChatUser chatUser;

    public ChangeContactRequest(String userId) {
        this.userId = userId;
    }

    public ChangeContactRequest(ChatUser chatUser) {
        this.chatUser = chatUser;
    }

    public String getUserId() {
        return userId;
    }

    public ChatUser getChatUser() {
        return chatUser;
    }
}
