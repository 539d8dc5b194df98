package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Looks up users by a phone number in international form.
 */
public class FindCtByPhoneRequest implements Bus.Event {

    private String phone;

    public FindCtByPhoneRequest(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
