package mobi.evvato.voice.events;

import java.util.List;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

/**
 * Adds several contacts at once; the list is kept by reference and may be empty.
 */
public class ChangeContactsRequest implements Bus.Event {

    private List<ChatUser> users;

    public ChangeContactsRequest(List<ChatUser> users) {
        this.users = users;
    }

    public List<ChatUser> getUsers() {
        return users;
    }
}
