package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

/**
 * Carries a received form message. addUserName is the name of the user an offer adds and may be
 * null.
 */
public class FormReceiveEvent implements Bus.Event {

    private FMessage fm;
    private String addUserName;

    /**
     * addUserName stays null.
     */
    public FormReceiveEvent(FMessage fm) {
        this.fm = fm;
    }

    public FormReceiveEvent(FMessage fm, String addUserName) {
        this.fm = fm;
        this.addUserName = addUserName;
    }

    public FMessage getFm() {
        return fm;
    }

    public String getAddUserName() {
        return addUserName;
    }
}
