/*
 * A Bus.Event with no fields, whose class is its only content.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SetUserDataRequest implements Bus.Event {

    public SetUserDataRequest() {
    }
}
