/*
 * A Bus.Event with no fields, so it signals purely through its class.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SyncContactsResponseEvent implements Bus.Event {

    public SyncContactsResponseEvent() {
    }
}
