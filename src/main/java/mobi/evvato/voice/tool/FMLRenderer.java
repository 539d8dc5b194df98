/*
 * Turns a form's JSON into a vertical LinearLayout of views and back into JSON data. makeView
 * builds the views and gathers each input and choice into one list, which every button's click
 * listener shares. On a click, collect reads that list into {name: value}. The data then goes to
 * the SendListener, which either sends it or runs an action, and the form is disabled recursively
 * by disable. disableView and refreshView work on the JSON instead: they return copies with the
 * sent values filled in. preloadLinks shares one static set of image sources across all instances
 * and threads, so each source is queued only once.
 */
package mobi.evvato.voice.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.evvato.voice.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws a server form (a message's "view") as views. A form is {"items":[...], "disabled":bool}; its
 * items, top to bottom:
 * <ul>
 * <li>{"type":"text","text":"..."}</li>
 * <li>{"type":"image","src":"http://..."}</li>
 * <li>{"type":"input","name":"amount","hint":"...","value":"..."}</li>
 * <li>{"type":"choice","name":"size","options":["S","M"],"value":"S"}</li>
 * <li>{"type":"button","text":"OK","send":true}: sends the form's data, {name: value} of every
 * input and choice, plus the button's own "name":"value" if it has one.</li>
 * <li>{"type":"button","text":"Pay","action":"pay","params":{...}}: runs the action (see
 * ActionExecutor) with that data and params; params "class" overrides the class its result is
 * sent under, "field" names the input its result fills instead.</li>
 * </ul>
 * A sent form comes back disabled with the sent values filled in ("value" of each named item).
 */
public class FMLRenderer {

    /**
     * Sources already handed to the image loader. Every renderer and thread shares this set, and
     * each access locks on the set itself. resetPreload empties it so the sources load again.
     */
    private static final Set<String> preloaded = new HashSet<>();

    /**
     * Context for every view this class creates. setActivity swaps it, and the action callback
     * reads it at report time, skipping the disable step when it is null.
     */
    private Activity act;

    /**
     * doSend gets the data of a "send" button. doAction gets the action name, the data, the
     * button's params as a map, and a listener the action calls to say whether the form should now
     * be disabled.
     */
    public interface SendListener {
        void doSend(JSONObject data);

        void doAction(String oper, JSONObject data, Map<String, Object> params, ActionProcessListener l);
    }

    public interface ActionProcessListener {
        void onProcess(boolean isDisable);
    }

    public FMLRenderer(Activity a) {
        act = a;
    }

    public void setActivity(Activity a) {
        act = a;
    }

    public View makeView(JSONObject view, final SendListener l) throws JSONException {
        final LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding of 8 dp: a density of 2.0 gives 16 px on each side.
        int pad = (int) (8 * act.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boolean disabled = view.optBoolean("disabled");
        // Holds each input and choice in item order. Listeners read it only at click time, so a
        // button also collects fields listed after it.
        final List<View> fields = new ArrayList<>();
        JSONArray items = view.optJSONArray("items");
        // A form without "items" gives an empty padded layout.
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject it = items.getJSONObject(i);
            String type = it.optString("type");
            View v = null;
            if ("text".equals(type)) {
                TextView tv = new TextView(act);
                tv.setText(it.optString("text"));
                v = tv;
            } else if ("image".equals(type)) {
                ImageView iv = new ImageView(act);
                iv.setAdjustViewBounds(true);
                Tool.loadImage(act, it.optString("src"), null, iv, 0, 0);
                v = iv;
            } else if ("input".equals(type)) {
                EditText et = new EditText(act);
                et.setHint(it.optString("hint"));
                et.setText(it.optString("value"));
                // The name is kept in the view's tag, and collect uses it as the key. A missing
                // name becomes the key "".
                et.setTag(it.optString("name"));
                fields.add(et);
                v = et;
            } else if ("choice".equals(type)) {
                RadioGroup rg = new RadioGroup(act);
                JSONArray opts = it.optJSONArray("options");
                for (int j = 0; opts != null && j < opts.length(); j++) {
                    RadioButton rb = new RadioButton(act);
                    rb.setText(opts.getString(j));
                    rg.addView(rb);
                    // Only an option whose text equals "value" is checked. Without "value", or
                    // with no match, nothing is selected and collect leaves this name out.
                    rb.setChecked(opts.getString(j).equals(it.optString("value")));
                }
                rg.setTag(it.optString("name"));
                fields.add(rg);
                v = rg;
            } else if ("button".equals(type)) {
                final Button b = new Button(act);
                b.setText(it.optString("text"));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject data = collect(fields);
                            // Added after collect, so the button's pair overrides a field of the
                            // same name. Without "value" the button text is used:
                            // {"name":"answer","text":"Yes"} adds "answer":"Yes".
                            if (it.has("name")) {
                                data.put(it.getString("name"), it.optString("value", it.optString("text")));
                            }
                            // "action" is checked first, so "send" is ignored on a button that has
                            // both. A button with neither only collects and does nothing more.
                            if (it.has("action")) {
                                l.doAction(it.getString("action"), data, toMap(it.optJSONObject("params")), new ActionProcessListener() {
                                    @Override
                                    public void onProcess(final boolean isDisable) {
                                        if (isDisable && act != null) {
                                            act.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    disable(root);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else if (it.optBoolean("send")) {
                                // The form is disabled before the data goes out, so another tap
                                // cannot send it a second time.
                                disable(root);
                                l.doSend(data);
                            }
                        } catch (JSONException e) {
                            App.track(e);
                        }
                    }
                });
                v = b;
            }
            if (v != null) {
                root.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Runs after all items are added, so every child, buttons included, ends up disabled.
        if (disabled) {
            disable(root);
        }
        return root;
    }

    /**
     * Each field is an EditText or a RadioGroup, the only two kinds makeView adds to the list.
     * With duplicate names the later field's value wins.
     */
    private static JSONObject collect(List<View> fields) throws JSONException {
        JSONObject data = new JSONObject();
        for (View f : fields) {
            if (f instanceof EditText) {
                data.put((String) f.getTag(), ((EditText) f).getText().toString());
            } else {
                RadioGroup rg = (RadioGroup) f;
                View checked = rg.findViewById(rg.getCheckedRadioButtonId());
                if (checked != null) {
                    data.put((String) rg.getTag(), ((RadioButton) checked).getText().toString());
                }
            }
        }
        return data;
    }

    /**
     * A null object gives an empty map. Values stay as org.json holds them, so a nested object
     * stays a JSONObject and a JSON null stays JSONObject.NULL.
     */
    static Map<String, Object> toMap(JSONObject jo) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (jo != null) {
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, jo.get(k));
            }
        }
        return map;
    }

    /**
     * Recurses depth-first, so every descendant stops taking input, not just the container.
     */
    private static void disable(View v) {
        v.setEnabled(false);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                disable(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Used for a form once it is sent: the filled copy also carries "disabled": true, so makeView
     * draws it inert.
     */
    public static JSONObject disableView(JSONObject view, JSONObject data) {
        return fill(view, data, true);
    }

    public static JSONObject refreshView(JSONObject view, JSONObject data) {
        return fill(view, data, false);
    }

    /**
     * A copy of the view whose named items take their value from data.
     */
    private static JSONObject fill(JSONObject view, JSONObject data, boolean disable) {
        try {
            // Serialising and parsing again makes a deep copy, so the caller's view is left
            // unchanged.
            JSONObject copy = new JSONObject(view.toString());
            JSONArray items = copy.optJSONArray("items");
            for (int i = 0; items != null && data != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                // Buttons keep their own "value", which is what they send. Items whose name is
                // absent from data keep what they had.
                if (!"button".equals(it.optString("type")) && data.has(it.optString("name"))) {
                    it.put("value", data.getString(it.getString("name")));
                }
            }
            if (disable) {
                copy.put("disabled", true);
            }
            return copy;
        } catch (JSONException e) {
            App.track(e);
            // On a JSON error the original, unfilled view comes back, and for disableView it is
            // not marked disabled.
            return view;
        }
    }

    /**
     * Starts loading every item's "src" into the image cache once.
     */
    public static void preloadLinks(JSONObject view) {
        JSONArray items = view != null ? view.optJSONArray("items") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && it.has("src")) {
                preload(it.optString("src"));
            }
        }
    }

    private static void preload(String src) {
        synchronized (preloaded) {
            // add returns false for a source already in the set, so each source is queued once. A
            // source skipped because the loader was not yet set up is not recorded, so a later
            // call tries again.
            if (!src.startsWith("http") || !ImageLoader.getInstance().isInited() || !preloaded.add(src)) {
                return;
            }
        }
        // Runs outside the lock, so other threads are not held while the loader queues the
        // request.
        ImageLoader.getInstance().loadImage(src, null);
    }

    public static void resetPreload() {
        synchronized (preloaded) {
            preloaded.clear();
        }
    }
}
