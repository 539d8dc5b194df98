/*
 * Carries a data string as a Bus.Event, stored once by the constructor and returned unchanged.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class StorageSetRequest implements Bus.Event {

    private String data;

    public StorageSetRequest(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
