package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

/**
 * Carries a received form message. addUserName, the name of the user an offer adds, is never
 * given and stays null.
 */
public class FormReceiveEvent implements Bus.Event {

    private FMessage fm;
    private String addUserName;

    public FormReceiveEvent(FMessage fm) {
        this.fm = fm;
    }

    public FMessage getFm() {
        return fm;
    }

    public String getAddUserName() {
        return addUserName;
    }
}
