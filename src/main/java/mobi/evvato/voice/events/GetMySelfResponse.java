package mobi.evvato.voice.events;

import java.util.List;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.Contact;

/**
 * The user's own profile as the server stores it; the contact list is kept by reference.
 */
public class GetMySelfResponse implements Bus.Event {

    private String name;
    private String photo;
    private String description;
    private List<Contact> contacts;
    private boolean isAuth;

    public GetMySelfResponse(String name, String photo, String description, List<Contact> contacts, boolean isAuth) {
        this.name = name;
        this.photo = photo;
        this.description = description;
        this.contacts = contacts;
        this.isAuth = isAuth;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getDescription() {
        return description;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public boolean isAuth() {
        return isAuth;
    }
}
