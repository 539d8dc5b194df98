/*
 * An empty Bus.Event marker that stores nothing, so only its type matters.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class OpenModMenuEvent implements Bus.Event{
    public OpenModMenuEvent() {
    }
}
