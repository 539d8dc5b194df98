/*
 * Holds a notification's text and sender id, stamped with the time it was constructed. isExpired
 * turns true once more than 10 hours, 36,000,000 ms, have passed.
 */
package mobi.evvato.voice.model;

public class Notification {

    private String text;
    private String fromId;
    private long created;

    public Notification(String text, String fromId) {
        this.text = text;
        this.fromId = fromId;
        this.created = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - created > 10 * 60 * 60 * 1000;
    }

    public String getFromId() {
        return fromId;
    }

    public String getText() {
        return text;
    }
}
