/*
 * FMessage subtype carrying only a header string, given directly or formatted from a Time.
 */
package mobi.evvato.voice.model;

import android.text.format.Time;

public class ChatHeader extends FMessage {
    private String header;

    public ChatHeader(String header) {
        this.header = header;
    }

    public ChatHeader(Time currentTime) {
        // Time.month counts from zero, so monthDay 5 and month 2 yield 05.03, followed by the
        // unpadded year.
        header = String.format("%02d.%02d.%d",
                currentTime.monthDay,
                currentTime.month + 1,
                currentTime.year);
    }

    public String getHeader() {
        return header;
    }
}
