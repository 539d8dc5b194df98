package mobi.evvato.voice.events;

import java.util.List;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

/**
 * The users found for a phone number; the list is kept by reference and must not be null.
 */
public class FindCtByPhoneResponseEvent implements Bus.Event {

    private List<ChatUser> users;

    public FindCtByPhoneResponseEvent(List<ChatUser> users) {
        this.users = users;
    }

    public List<ChatUser> getUsers() {
        return users;
    }
}
