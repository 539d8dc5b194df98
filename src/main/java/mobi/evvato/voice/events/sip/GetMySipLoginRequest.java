/*
 * Carries no data; the event's type alone is the whole message on the bus.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class GetMySipLoginRequest implements Bus.Event {
    public GetMySipLoginRequest() {
    }
}
