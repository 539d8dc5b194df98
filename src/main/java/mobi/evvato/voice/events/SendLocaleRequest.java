/*
 * Carries a locale string as a Bus.Event; its format is whatever the sender passes in.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SendLocaleRequest implements Bus.Event {

    private String locale;

    public SendLocaleRequest(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }
}
