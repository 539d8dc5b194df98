/*
 * Carries a single full flag as a Bus.Event.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SyncContactsRequest implements Bus.Event {

    private boolean full;

    /**
     * With no argument, full defaults to true rather than the false an unset boolean field would
     * hold.
     */
    public SyncContactsRequest() {
        full = true;
    }

    public SyncContactsRequest(boolean full) {
        this.full = full;
    }

    public boolean isFull() {
        return full;
    }
}
