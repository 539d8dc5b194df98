/*
 * Holds one boolean state, set at construction, in the package-private field value.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SipStateEvent implements Bus.Event {

    boolean value;

    public SipStateEvent(boolean sipState) {
        this.value = sipState;
    }
}
