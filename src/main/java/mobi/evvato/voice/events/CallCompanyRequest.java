/*
 * Bus event that holds a chat id, a company user id and search text, each set once in the
 * constructor and then only read.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Opens the chat with a company; searchString may be null.
 */
public class CallCompanyRequest implements Bus.Event {

    private String chatId;
    private String userId;
    private String searchString;

    /**
     * No argument is checked; a null passes straight through to its getter.
     */
    public CallCompanyRequest(String chatId, String userId, String searchString) {
        this.chatId = chatId;
        this.userId = userId;
        this.searchString = searchString;
    }

    public String getChatId() {
        return chatId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSearchString() {
        return searchString;
    }
}
