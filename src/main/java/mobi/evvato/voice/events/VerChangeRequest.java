/*
 * A Bus.Event with no data, identified only by its class type.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class VerChangeRequest implements Bus.Event {

    public VerChangeRequest() {
    }
}
