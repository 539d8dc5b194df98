/*
 * Carries a qr string as a Bus.Event, set once by the constructor.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SendQRRequest implements Bus.Event {

    private String qr;

    public SendQRRequest(String qr) {
        this.qr = qr;
    }

    public String getQr() {
        return qr;
    }
}
