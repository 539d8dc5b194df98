/*
 * Holds no data at all; it is a Bus.Event told apart by type alone.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class RemoveContactEvent implements Bus.Event {

    public RemoveContactEvent() {

    }
}
