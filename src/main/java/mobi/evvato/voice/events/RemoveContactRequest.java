/*
 * Carries one ChatUser as a Bus.Event request; the field is named cu, but the getter exposes it as
 * getChatUser.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

public class RemoveContactRequest implements Bus.Event {

    private ChatUser cu;

    public RemoveContactRequest(ChatUser cu) {
        this.cu = cu;
    }

    public ChatUser getChatUser() {
        return cu;
    }
}
