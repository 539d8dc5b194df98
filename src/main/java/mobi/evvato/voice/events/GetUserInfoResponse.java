package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;

/**
 * Carries the requested user; handlers expect it not to be null.
 */
public class GetUserInfoResponse implements Bus.Event {

    private ChatUser user;

    public GetUserInfoResponse(ChatUser user) {
        this.user = user;
    }

    public ChatUser getUser() {
        return user;
    }
}
