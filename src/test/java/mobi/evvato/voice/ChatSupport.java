package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.connectors.DbHelper;

import static org.robolectric.Shadows.shadowOf;

/** This device signed in, and Bob (and Carol), users on devices of the server replacement. */
abstract class ChatSupport extends AppTestBase {

    static final String ME = "+380501111111", BOB = "+380502222222", CAROL = "+380503333333";

    String me, bobId, carolId;
    ServerReplacement.Client bob, carol;
    final List<JSONObject> bobGot = new ArrayList<>();

    /** Bob writes first, so his user and chat are stored here. */
    void meetBob() throws Exception {
        me = signIn(ME);
        bob = server.client("bob");
        bobId = bob.register(BOB, "Bob");
        bob.sendText("user+" + me, "hi");
        waitFor("Bob's message", () -> db().getMessages("user+" + bobId, 0).size() > 0);
    }

    void meetCarol() throws Exception {
        carol = server.client("carol");
        carolId = carol.register(CAROL, "Carol");
    }

    /** Bob makes a group of himself, this device and Carol. */
    String group() throws Exception {
        meetCarol();
        String g = bob.call("addToChat", new JSONObject().put("chatId", "user+" + me)
                .put("userIds", new JSONArray().put(carolId))).getString("chatId");
        waitFor("the group", () -> db().findDialog(g, false, true) != null && db().findChatUserById(carolId, false, 103) != null);
        return g;
    }

    /** Signed in, with the contacts synced (the robot "sender" is one). */
    void signInSynced() throws Exception {
        me = signIn(ME);
        waitFor("the contacts", () -> pref().getBoolean("ct_synced", false));
    }

    DbHelper db() {
        return DbHelper.getInstance();
    }

    <T extends AcChat> T openChat(Class<T> cls, Intent i) throws Exception {
        T a = open(cls, i).get();
        waitFor("the chat", () -> list(a).getAdapter() != null && list(a).getAdapter().getItemCount() > 0
                && ((ViewGroup) a.findViewById(R.id.rlChatActions)).getChildCount() > 0);
        return a;
    }

    AcChat openChat(String chatId) throws Exception {
        return openChat(AcChat.class, new Intent(app, AcChat.class).putExtra("extra_chat_id", chatId));
    }

    RecyclerView list(Activity a) {
        return a.findViewById(R.id.rvChat);
    }

    /** The row at pos as the list binds it, without waiting for a layout pass. */
    static View bound(RecyclerView rv, int pos) {
        RecyclerView.Adapter ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(pos));
        ad.bindViewHolder(h, pos);
        return h.itemView;
    }

    static View boundLast(RecyclerView rv) {
        return bound(rv, rv.getAdapter().getItemCount() - 1);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvTextMsg)).getText().toString();
    }

    static int drawable(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets a frame pass: layout, scrolling. */
    void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    EditText input(Activity a) {
        return (EditText) find(a.findViewById(R.id.rlChatActions), EditText.class, null);
    }

    /** Types into the chat's send bar and presses its send button. */
    void send(Activity a, String text) {
        input(a).setText(text);
        find(a.findViewById(R.id.rlChatActions), null, "send").performClick();
    }

    static View find(View v, Class<?> cls, String text) {
        if ((cls == null || cls.isInstance(v)) && (text == null || text.contentEquals(String.valueOf(v.getContentDescription()))
                || v instanceof Button && text.contentEquals(((Button) v).getText())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null)
                    return f;
            }
        return null;
    }

    static View button(View v, String text) {
        return find(v, Button.class, text);
    }

    /** Runs a bar button's action (from its panel when it has several) and answers the screen it started. */
    ShadowActivity.IntentForResult pick(AcChat a, String button, String panelItem, Intent result) {
        View bar = a.findViewById(R.id.rlChatActions);
        find(bar, null, button).performClick();
        if (panelItem != null)
            button(bar, panelItem).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        return started;
    }

    void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** The server at a closed port: the network is down. */
    void networkDown() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        serverPref().edit().putString("server_url", "http://127.0.0.1:" + s.getLocalPort()).commit();
        s.close();
    }

    /** An app installed here that takes the action for data of that type. */
    void installAppFor(String action, String type, String... schemes) {
        ComponentName c = new ComponentName("com.example." + action, "com.example.App");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : schemes)
            f.addDataScheme(s);
        try {
            f.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    File picture(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        FileOutputStream o = new FileOutputStream(f);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        o.close();
        return f;
    }

    /** A file on the server, uploaded as this device. */
    String upload(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverPref().getString("server_url", null) + "/upload?name=" + name
                + "&type=image/png&udid=" + pref().getString("udid", null) + "&token=" + pref().getString("auth_token", null)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(Files.readAllBytes(picture(name).toPath()));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("result").getString("url");
    }

    /** Bob sends a message of that class; returns its row once shown. */
    View bobSends(AcChat a, String cls, JSONObject model) throws Exception {
        int n = list(a).getAdapter().getItemCount();
        bob.call("send", new JSONObject().put("class", cls).put("chatId", "user+" + me).put("model", model));
        waitFor("Bob's " + cls, () -> list(a).getAdapter().getItemCount() > n);
        return boundLast(list(a));
    }

    /** Waits for a form row with this button as the chat's last row and returns the form. */
    View form(AcChat a, String buttonText) throws Exception {
        View[] f = new View[1];
        waitFor("a form with " + buttonText, () -> {
            RecyclerView rv = list(a);
            int n = rv.getAdapter().getItemCount() - 1;
            f[0] = rv.getAdapter().getItemViewType(n) == 0 ? bound(rv, n) : null;
            return f[0] != null && button(f[0], buttonText) != null;
        });
        return f[0];
    }

    /** Waits until a packet of the class has reached Bob's device and returns the last one. */
    JSONObject bobGets(String cls) throws Exception {
        final JSONObject[] hit = new JSONObject[1];
        waitFor("Bob's " + cls, () -> {
            bobGot.addAll(bob.packets());
            for (JSONObject p : bobGot)
                if (cls.equals(p.optString("class")))
                    hit[0] = p;
            return hit[0] != null;
        });
        return hit[0];
    }
}
