package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Reports a failure by its type string, such as "upload_failed".
 */
public class ErrorEvent implements Bus.Event {

    private String type;

    public ErrorEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
