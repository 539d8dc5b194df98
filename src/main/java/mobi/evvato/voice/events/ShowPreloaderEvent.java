/*
 * An empty Bus.Event whose class identity is its only signal.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class ShowPreloaderEvent implements Bus.Event {

    public ShowPreloaderEvent() {
    }
}
