/*
 * A Bus.Event without data, told apart by its type alone.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class ShowTipEvent implements Bus.Event {

    public ShowTipEvent() {
    }
}
