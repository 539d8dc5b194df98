/*
 * Bundles three category strings, cat1 to cat3, with an optional user id and chat id into one
 * Bus.Event.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class UserStateRequest implements Bus.Event {

    private String cat1;
    private String cat2;
    private String cat3;
    private String userId;
    private String chatId;

    public UserStateRequest(String cat1, String cat2, String cat3, String userId, String chatId) {
        this.cat1 = cat1;
        this.cat2 = cat2;
        this.cat3 = cat3;
        this.userId = userId;
        this.chatId = chatId;
    }

    /**
     * The shorter constructor leaves userId and chatId null.
     */
    public UserStateRequest(String cat1, String cat2, String cat3) {
        this.cat1 = cat1;
        this.cat2 = cat2;
        this.cat3 = cat3;
    }
}
