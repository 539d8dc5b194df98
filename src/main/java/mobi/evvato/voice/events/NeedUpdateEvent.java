/*
 * A Bus.Event with no fields, which receivers can tell apart only by its class.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class NeedUpdateEvent implements Bus.Event {
    public NeedUpdateEvent() {
    }
}
