/*
 * A field-less Bus.Event whose meaning rests on its class alone.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class WakeUpEvent implements Bus.Event {

    public WakeUpEvent() {

    }
}
