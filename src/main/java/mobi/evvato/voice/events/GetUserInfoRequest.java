package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Asks for one user's profile; the answer arrives as GetUserInfoResponse.
 */
public class GetUserInfoRequest implements Bus.Event {

    private String userId;

    public GetUserInfoRequest(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
