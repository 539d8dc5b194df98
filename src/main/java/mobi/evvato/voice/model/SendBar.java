package mobi.evvato.voice.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The send bar of a chat user as JSON. A user without a bar, or with one that does not parse, gets
 * the plain bar: a text input and a send button.
 */
public class SendBar {

    private static final String PLAIN_BAR = "{\"items\":[{\"type\":\"input\"},{\"type\":\"send\"}]}";

    public static JSONObject toJson(ChatUser cu) {
        if (cu.containsBar()) {
            try {
                return new JSONObject(cu.getBar());
            } catch (JSONException e) {
            }
        }
        try {
            return new JSONObject(PLAIN_BAR);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
