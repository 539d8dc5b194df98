package mobi.evvato.voice.events;

import java.util.ArrayList;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

/**
 * The users a global search found; the list is kept by reference and must not be null.
 */
public class GlobalSearchResponseEvent implements Bus.Event {

    private ArrayList<ChatUser> serverResponseList;

    public GlobalSearchResponseEvent(ArrayList<ChatUser> serverResponseList) {
        this.serverResponseList = serverResponseList;
    }

    public ArrayList<ChatUser> getServerResponseList() {
        return serverResponseList;
    }
}
