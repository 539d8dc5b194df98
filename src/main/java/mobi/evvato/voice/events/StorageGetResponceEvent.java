/*
 * Carries a data string as a Bus.Event; its content is whatever the sender supplied.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class StorageGetResponceEvent implements Bus.Event {

    private String data;

    public StorageGetResponceEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
