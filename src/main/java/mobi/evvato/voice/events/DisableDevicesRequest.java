/*
 * No fields: subscribers registered under "DisableDevicesRequest" receive only the signal itself.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class DisableDevicesRequest implements Bus.Event {

    public DisableDevicesRequest() {
    }
}
