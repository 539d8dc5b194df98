package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.Dialog;

/**
 * Carries the stored dialog, which may be null.
 */
public class ChatInfoResponseEvent implements Bus.Event {

    private Dialog dialog;

    public ChatInfoResponseEvent(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }
}
