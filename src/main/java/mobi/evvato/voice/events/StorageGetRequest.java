/*
 * A field-less Bus.Event, identified only by its class.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class StorageGetRequest implements Bus.Event {

    public StorageGetRequest() {
    }
}
