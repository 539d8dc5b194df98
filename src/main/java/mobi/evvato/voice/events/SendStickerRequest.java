/*
 * Pairs an id string with an FMessage in one Bus.Event; both are stored by reference at
 * construction and read back through getters.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

public class SendStickerRequest implements Bus.Event {

    private String id;
    private FMessage fm;

    public SendStickerRequest(String id, FMessage fm) {
        this.id = id;
        this.fm = fm;
    }

    public String getId() {
        return id;
    }

    public FMessage getFm() {
        return fm;
    }
}
