package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Asks for the online status of the given users; the array is kept by reference.
 */
public class CheckUserStatusInContactsRequest implements Bus.Event {

    private String[] userIds;

    public CheckUserStatusInContactsRequest(String[] userIds) {
        this.userIds = userIds;
    }

    public String[] getUserIds() {
        return userIds;
    }
}
