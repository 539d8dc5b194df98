/*
 * Builds a chat's send bar: init lays out a hidden choice panel above a row with the text input
 * and one button per usable item. A click either sends the typed text or turns the item into an
 * array of actions. A single action runs at once; several are listed as buttons in the panel. The
 * constructor used decides the route: with a BarListener, text and actions go to it; with a
 * ForwardActionListener, everything is forwarded as an id plus an action array, the text as action
 * "send". setCryptoEnabled, minimize and setText skip their view work until init has created the
 * input and panel.
 */
package mobi.evvato.voice.tool;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Map;

import mobi.evvato.voice.App;
import mobi.evvato.voice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws a chat's send bar from {"items":[...]}, in order: {"type":"input","hint":".."},
 * {"type":"send"}, {"type":"attach"} (photo, video or file), {"type":"sticker","stickers":["id",..]},
 * {"type":"vibro"}, {"type":"location"}, {"type":"qr"} and {"type":"button","id":"..","text":"..",
 * "src":"icon url","actions":[{"oper":"..","text":"..","params":{..}},..]}. An item with several
 * actions opens a panel to choose one. In a contact's card the bar forwards the action, or the
 * typed text as the action "send", to the chat.
 */
public class SendBarRenderer {

    /**
     * Receives actions with their params, message text, and a typing signal sent at most once per
     * 3 seconds.
     */
    public interface BarListener {
        void doAction(String oper, Map<String, Object> params);

        void doSend(String msg);

        void doTyping();
    }

    /**
     * Gets the item's id, or "send" for typed text, together with the actions to run.
     */
    public interface ForwardActionListener {
        void onForward(String actionId, JSONArray actionData);
    }

    private Activity act;
    private JSONObject bar;
    /**
     * Exactly one of these two is set, depending on the constructor. run, send and the typing
     * watcher check them to choose the route.
     */
    private BarListener barListener;
    private ForwardActionListener forwardListener;
    private EditText input;
    private LinearLayout panel;
    /**
     * The bar's own input hint, "" until init meets an input item. setCryptoEnabled uses a default
     * string while it is empty.
     */
    private String hint = "";
    private boolean crypto;
    /**
     * Time of the last typing signal in ms. It starts at 0, so the first keystroke always signals.
     */
    private long lastTyping;

    public SendBarRenderer(Activity a, JSONObject bar, BarListener l, String chatId) {
        this.act = a;
        this.bar = bar;
        this.barListener = l;
    }

    public SendBarRenderer(Activity a, JSONObject bar, ForwardActionListener l, String chatId) {
        this.act = a;
        this.bar = bar;
        this.forwardListener = l;
    }

    public View init() {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        panel = new LinearLayout(act);
        // Stays hidden until choose lists more than one action.
        panel.setVisibility(View.GONE);
        root.addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout row = new LinearLayout(act);
        root.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        JSONArray items = bar != null ? bar.optJSONArray("items") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            String type = it.optString("type");
            if ("input".equals(type)) {
                input = new EditText(act);
                hint = it.optString("hint");
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Throttles typing signals: keystrokes at 0, 1000 and 3500 ms after the
                        // last signal produce one more only at 3500, since only that gap exceeds
                        // 3000. In forward mode no signal is sent.
                        if (barListener != null && System.currentTimeMillis() - lastTyping > 3000) {
                            lastTyping = System.currentTimeMillis();
                            barListener.doTyping();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Width 0 with weight 1 lets the input take whatever width the buttons leave.
                row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Applies a crypto state set before init, now that the input exists.
                setCryptoEnabled(crypto);
            } else {
                // Items button cannot draw come back null and are left out of the row.
                View b = button(it);
                if (b != null) {
                    row.addView(b);
                }
            }
        }
        return root;
    }

    private View button(final JSONObject it) {
        String type = it.optString("type");
        View b;
        // "src" is checked before the type, so any item with an icon URL, even "send", shows that
        // image instead of a built-in icon.
        if (it.has("src")) {
            b = new ImageButton(act);
            Tool.loadImage(act, it.optString("src"), null, (ImageButton) b, 0, 0);
        } else if ("button".equals(type)) {
            b = new Button(act);
            ((Button) b).setText(it.optString("text"));
        } else {
            int icon = "send".equals(type) ? android.R.drawable.ic_menu_send
                    : "attach".equals(type) ? android.R.drawable.ic_menu_add
                    : "sticker".equals(type) ? android.R.drawable.ic_menu_gallery
                    : "vibro".equals(type) ? android.R.drawable.ic_lock_silent_mode_off
                    : "location".equals(type) ? android.R.drawable.ic_menu_mylocation
                    : "qr".equals(type) ? android.R.drawable.ic_menu_camera : 0;
            // Only the six listed types have a built-in icon. Any other type without "src" and not
            // "button" gives no view.
            if (icon == 0) {
                return null;
            }
            b = new ImageButton(act);
            ((ImageButton) b).setImageResource(icon);
        }
        // Falls back to the type, e.g. "attach", when the item has no text.
        b.setContentDescription(it.optString("text", type));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                try {
                    // A "send" item ignores any "actions" and sends the typed text.
                    if ("send".equals(it.optString("type"))) {
                        send();
                    } else {
                        // The id defaults to the type, so a plain "qr" item is run or forwarded
                        // under the id "qr".
                        choose(it.optString("id", it.optString("type")), actions(it));
                    }
                } catch (JSONException e) {
                    App.track(e);
                }
            }
        });
        return b;
    }

    /**
     * Explicit "actions" are used as given. Otherwise defaults are built: "attach" gives image,
     * video and file; "sticker" with ["a","b"] gives two "sticker" actions with text "a" and "b"
     * and params {"id":"a"} and {"id":"b"}.
     */
    private static JSONArray actions(JSONObject it) throws JSONException {
        String type = it.optString("type");
        JSONArray a = it.optJSONArray("actions");
        if (a != null) {
            return a;
        }
        a = new JSONArray();
        if ("attach".equals(type)) {
            a.put(new JSONObject().put("oper", "image")).put(new JSONObject().put("oper", "video")).put(new JSONObject().put("oper", "file"));
        } else if ("sticker".equals(type)) {
            JSONArray ids = it.optJSONArray("stickers");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                a.put(new JSONObject().put("oper", "sticker").put("text", ids.getString(i)).put("params", new JSONObject().put("id", ids.getString(i))));
            }
        } else {
            // Any other type becomes one action named after it, e.g. "location" gives
            // [{"oper":"location"}].
            a.put(new JSONObject().put("oper", type));
        }
        return a;
    }

    private void choose(final String id, JSONArray actions) throws JSONException {
        // A single action runs at once without showing the panel.
        if (actions.length() == 1) {
            run(id, actions);
            return;
        }
        // Cleared first, so choices left from a previously tapped item do not remain.
        panel.removeAllViews();
        for (int i = 0; i < actions.length(); i++) {
            final JSONObject a = actions.getJSONObject(i);
            Button b = new Button(act);
            b.setText(a.has("text") ? a.optString("text") : label(a.optString("oper")));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel is hidden before the chosen action runs.
                    minimize();
                    try {
                        // Only the tapped action is run or forwarded, under the item's id, wrapped
                        // in a one-element array.
                        run(id, new JSONArray().put(a));
                    } catch (JSONException e) {
                        App.track(e);
                    }
                }
            });
            panel.addView(b);
        }
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Only image, video and file have localized labels. Any other oper is shown as it stands.
     */
    private String label(String oper) {
        int res = "image".equals(oper) ? R.string.forms_image
                : "video".equals(oper) ? R.string.forms_video
                : "file".equals(oper) ? R.string.forms_file : 0;
        return res != 0 ? act.getString(res) : oper;
    }

    private void run(String id, JSONArray actions) throws JSONException {
        if (forwardListener != null) {
            forwardListener.onForward(id, actions);
        } else {
            execActions(id, actions);
        }
    }

    private void send() throws JSONException {
        // The input is cleared before dispatch. In forward mode the text is wrapped as one "send"
        // action with params {"text": ...}, which execActions turns back into a doSend.
        String text = input.getText().toString();
        input.setText("");
        if (forwardListener != null) {
            forwardListener.onForward("send", new JSONArray().put(new JSONObject().put("oper", "send").put("params", new JSONObject().put("text", text))));
        } else {
            barListener.doSend(text);
        }
    }

    /**
     * Runs the actions in order; "send" sends its params' "text" as a message.
     */
    public void execActions(String actionId, JSONArray actions) throws JSONException {
        // Runs in array order. Params come through FMLRenderer.toMap, so a missing "params" gives
        // an empty map.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.getJSONObject(i);
            Map<String, Object> params = FMLRenderer.toMap(a.optJSONObject("params"));
            if ("send".equals(a.optString("oper"))) {
                barListener.doSend(String.valueOf(params.get("text")));
            } else {
                barListener.doAction(a.optString("oper"), params);
            }
        }
    }

    public SendBarRenderer setCryptoEnabled(boolean enabled) {
        crypto = enabled;
        if (input != null) {
            // Hint priority: the crypto hint while crypto is on, else the bar's own hint, else the
            // default hint.
            input.setHint(enabled ? act.getString(R.string.forms_crypto_hint) : hint.isEmpty() ? act.getString(R.string.forms_hint) : hint);
        }
        return this;
    }

    public void minimize() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        if (input != null) {
            input.setText(text);
            // Puts the cursor after the inserted text so typing continues at the end.
            input.setSelection(text.length());
        }
    }

    /**
     * A bar lists its items as a form does.
     */
    public static void preloadLinks(JSONObject bar) {
        // Only items with a "src", here the icon buttons, get queued.
        FMLRenderer.preloadLinks(bar);
    }
}
