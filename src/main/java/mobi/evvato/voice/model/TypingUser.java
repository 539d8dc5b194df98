/*
 * Records that one user is typing, keyed by user id. An entry expires 5000 ms after it is created
 * or last refreshed. equals and hashCode look only at userId, so a new entry for the same user
 * matches one already held, and TypingFactory.add refreshes the stored entry instead of adding a
 * duplicate.
 */
package mobi.evvato.voice.model;

public class TypingUser {

    private String userId, name;
    private long time;

    public TypingUser(String userId, String name) {
        this.userId = userId;
        this.name = name;
        this.time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public void refresh() {
        time = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // For example, an entry refreshed at t=1000 first reports expired at t=6001.
        return (System.currentTimeMillis() - time) > 5000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TypingUser that = (TypingUser) o;

        // Name and time are ignored, so a renamed or newer entry still equals the old one.
        if (userId != null ? !userId.equals(that.userId) : that.userId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TypingUser{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", time=" + time +
                '}';
    }
}
