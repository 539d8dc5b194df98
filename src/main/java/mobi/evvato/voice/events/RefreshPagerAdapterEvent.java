/*
 * A Bus.Event without fields, so an instance signals only through its class.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class RefreshPagerAdapterEvent implements Bus.Event {
    public RefreshPagerAdapterEvent() {
    }
}
