package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Searches all users and companies on the server for a string.
 */
public class GlobalSearchRequestEvent implements Bus.Event {

    private String searchStr;

    public GlobalSearchRequestEvent(String searchStr) {
        this.searchStr = searchStr;
    }

    public String getSearchStr() {
        return searchStr;
    }
}
