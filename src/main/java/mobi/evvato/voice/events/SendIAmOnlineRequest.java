/*
 * Carries an online key string as a Bus.Event; the key cannot change after construction because
 * there is no setter.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SendIAmOnlineRequest implements Bus.Event {

    private String onlineKey;

    public SendIAmOnlineRequest(String onlineKey) {
        this.onlineKey = onlineKey;
    }

    public String getOnlineKey() {
        return onlineKey;
    }
}
