/*
 * An empty Bus.Event marker with nothing stored, so only its type matters.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SyncDialogsRequest implements Bus.Event {

    public SyncDialogsRequest() {
    }
}
