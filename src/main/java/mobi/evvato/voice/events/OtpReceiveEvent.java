/*
 * Carries the otp string as a Bus.Event; it is set once in the constructor and read through
 * getOtp.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class OtpReceiveEvent implements Bus.Event{

    private String otp;

    public OtpReceiveEvent(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
