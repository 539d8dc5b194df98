/*
 * Reports a ChatUser together with a flag saying whether it was added, as one Bus.Event.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

public class SetContactEvent implements Bus.Event {

    private ChatUser contact;
    private boolean isAdded;

    /**
     * The parameter cu is stored in the field named contact.
     */
    public SetContactEvent(ChatUser cu, boolean isAdded) {
        contact = cu;
        this.isAdded = isAdded;
    }

    public ChatUser getContact() {
        return contact;
    }

    public boolean isAdded() {
        return isAdded;
    }
}
