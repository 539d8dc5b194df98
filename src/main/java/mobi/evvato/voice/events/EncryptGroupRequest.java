package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

import org.json.JSONObject;

/**
 * Turns encryption of a group chat on or off. keyPool maps each user id to the chat key encrypted
 * for that user; it is kept by reference and is empty when enable is false.
 */
public class EncryptGroupRequest implements Bus.Event {

    private boolean enable;
    private String chatId;
    private JSONObject keyPool;

    public EncryptGroupRequest(boolean enable, String chatId, JSONObject keyPool) {
        this.enable = enable;
        this.chatId = chatId;
        this.keyPool = keyPool;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getChatId() {
        return chatId;
    }

    public JSONObject getKeyPool() {
        return keyPool;
    }
}
