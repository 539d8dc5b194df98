package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * One user's online status; getStatus is true when the user is online.
 */
public class CheckUserStatusInContactsResponseEvent implements Bus.Event {

    private String uid;
    private boolean status;

    public CheckUserStatusInContactsResponseEvent(String uid, boolean status) {
        this.uid = uid;
        this.status = status;
    }

    public String getUid() {
        return uid;
    }

    public boolean getStatus() {
        return status;
    }
}
