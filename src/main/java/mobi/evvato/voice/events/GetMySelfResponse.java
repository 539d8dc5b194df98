package mobi.evvato.voice.events;

import java.util.List;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.Contact;

/**
 * The user's own profile as the server stores it; the contact list is kept by reference. The
 * photo and the auth flag are not read from here.
 */
public class GetMySelfResponse implements Bus.Event {

    private String name;
    private String description;
    private List<Contact> contacts;

    public GetMySelfResponse(String name, String photo, String description, List<Contact> contacts, boolean isAuth) {
        this.name = name;
        this.description = description;
        this.contacts = contacts;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Contact> getContacts() {
        return contacts;
    }
}
