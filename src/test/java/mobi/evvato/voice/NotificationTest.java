/*
 * Tests notifications for incoming messages, an ongoing call and a buzz, with other clients of the
 * replacement server sending to the signed-in device. bobSends() posts a text with a state, waits
 * for it to be stored and then for one more badge-count broadcast, which the tests take as the
 * sign that notification handling has finished. shown() reads what the shadow notification manager
 * holds under an id. The tests check the text, icon, vibration pattern and sound, the intent a tap
 * opens, a summary for several chats, the cases that show nothing, the call notification's
 * lifetime and the buzz record stored in the chat.
 */
package mobi.evvato.voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;

import com.evvato.server.ServerReplacement;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;


import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.sip.SenderCallUIEvent;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.tool.Notificator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Message notifications (Notificator), the call notification (NotificatorSip) and the buzz (Zizzer). */
public class NotificationTest extends AppTestBase {

    private String me, bobId;
    private ServerReplacement.Client bob;

    private void meAndBob() throws Exception {
        me = signIn("+380501111111");
        bob = server.client("bob");
        bobId = bob.register("+380502222222", "Bob");
    }

    /**
     * The state travels in the model; the tests use "mute" and "invisible" to keep a notification
     * from showing.
     */
    private String bobSends(String text, String state) throws Exception {
        JSONObject model = new JSONObject().put("text", text).put("state", state);
        // Counted before sending, so the wait below needs a broadcast that came after this
        // message.
        int badges = badges();
        String id = bob.call("send", new JSONObject().put("class", "text.routerobot.sender").put("chatId", "user+" + me)
                .put("model", model)).getString("packetId");
        waitFor("bob's message stored", () -> DbHelper.getInstance().findFMessage(id, "user+" + bobId, true) != null);
        // The launcher badge is updated after the notification step.
        waitFor("the badge", () -> badges() > badges);
        return id;
    }

    /**
     * Counts every badge broadcast sent since the test began, so the count only grows.
     */
    private int badges() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                n++;
        return n;
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification n) {
        // Assumes a notification with a text extra; a null notification or text throws.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void messageOutsideAChatShowsANotificationThatOpensTheChat() throws Exception {
        meAndBob();
        bobSends("hi", "");
        waitFor("the notification", () -> shown(543435012) != null);
        Notification n = shown(543435012);
        assertEquals("Bob: hi", text(n));
        assertNotNull(n.getLargeIcon());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        waitFor("the vibration", () -> vibrator.getPattern() != null);
        assertArrayEquals(new long[]{400, 200, 400, 200, 400}, vibrator.getPattern());
        SoundPool sounds = ReflectionHelpers.getField(Notificator.getInstance(app), "soundPool");
        // Reporting the load as finished lets the notificator's pool play the sound, which is
        // checked next.
        shadowOf(sounds).notifyResourceLoaded(org.linphone.R.raw.lpconfig, true);
        assertTrue(shadowOf(sounds).wasResourcePlayed(org.linphone.R.raw.lpconfig));

        bobSends("again", "");
        // A second message from the same chat is added as a new line to the same notification.
        waitFor("both lines", () -> "Bob: hi\nBob: again".equals(text(shown(543435012))));
        Intent tap = shadowOf(shown(543435012).contentIntent).getSavedIntent();
        assertEquals(AcChat.class.getName(), tap.getComponent().getClassName());
        assertEquals("user+" + bobId, tap.getStringExtra("extra_chat_id"));
        open(AcChat.class, tap);
        // Opening the chat from the tap intent removes its notification.
        waitFor("the notification cleared", () -> shown(543435012) == null);
    }

    @Test
    public void aGroupChatWithoutAnIconShowsItsNotification() throws Exception {
        meAndBob();
        bobSends("hi", "");
        // The private chat's notification is removed first, so the wait below sees the group
        // message.
        Notificator.getInstance(app).removeNotifications("user+" + bobId);
        String group = bob.call("addToChat", new JSONObject().put("chatId", "user+" + me)
                .put("userIds", new org.json.JSONArray())).getString("chatId");
        bob.sendText(group, "hi all");
        waitFor("the notification", () -> shown(543435012) != null && text(shown(543435012)).endsWith("hi all"));
    }

    @Test
    public void messagesFromSeveralChatsShowOneSummaryThatOpensTheChatList() throws Exception {
        meAndBob();
        ServerReplacement.Client ann = server.client("ann");
        ann.register("+380503333333", "Ann");
        bobSends("hi", "");
        ann.sendText("user+" + me, "hello");
        // The expected summary is a count, a string, a count and a string, each count with a space
        // on both sides; the strings are read from the app's resources.
        String summary = " 2 " + app.getString(2131230951) + " 2 " + app.getString(2131230897);
        waitFor("the summary", () -> shown(543435012) != null && summary.equals(text(shown(543435012))));
        Intent tap = shadowOf(shown(543435012).contentIntent).getSavedIntent();
        assertEquals(AcDrawer.class.getName(), tap.getComponent().getClassName());
        // load_page is already 1 before any tap, so it is set when the summary is shown.
        assertEquals(1, pref().getInt("load_page", 0));
    }

    @Test
    public void mutedInvisibleSignedOutOrSwitchedOffShowNone() throws Exception {
        meAndBob();
        // Each of the four sends below still waits for a badge update, so each message is fully
        // handled without a notification.
        bobSends("muted", "mute");
        bobSends("hidden", "invisible");
        pref().edit().putBoolean("notifications", false).commit();
        bobSends("off", "");
        pref().edit().putBoolean("notifications", true).putBoolean("is_auth", false).commit();
        bobSends("out", "");
        assertNull(shown(543435012));
        // Back to signed in with notifications on, the next message shows alone; none of the
        // suppressed ones is included.
        pref().edit().putBoolean("is_auth", true).commit();
        bobSends("ok", "");
        waitFor("the notification", () -> shown(543435012) != null);
        assertEquals("Bob: ok", text(shown(543435012)));
    }

    @Test
    public void ongoingCallNotificationShowsAndHidesWithTheCall() throws Exception {
        meAndBob();
        Bus.getInstance().post(new GetUserInfoRequest(bobId));
        waitFor("bob's card", () -> DbHelper.getInstance().findChatUserById(bobId, false, 103) != null);
        // The outgoing call screen event shows the call notification at once, since it is read
        // below without waiting.
        Bus.getInstance().post(new SenderCallUIEvent(SenderCallUIEvent.SHOW_SCREEN_OUTCOMING,
                DbHelper.getInstance().findChatUserById(bobId, false, 103)));
        Notification n = shown(94658634);
        assertEquals(app.getString(R.string.sip_ntf_call_out), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob", text(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The peer ending the call removes the notification.
        bob.call("callStop", new JSONObject().put("userId", me));
        waitFor("the call notification gone", () -> shown(94658634) == null);
    }

    @Test
    public void buzzVibratesAndStoresItsRecord() throws Exception {
        meAndBob();
        bobSends("hi", "");
        waitFor("the chat", () -> DbHelper.getInstance().findDialog("user+" + bobId, false, false) != null);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        bob.call("vibro", new JSONObject().put("chatId", "user+" + me).put("oper", "begin"));
        // The buzz starts a vibration of 3000 ms.
        waitFor("the buzz", () -> vibrator.isVibrating() && vibrator.getMilliseconds() == 3000);
        bob.call("vibro", new JSONObject().put("chatId", "user+" + me).put("oper", "end"));
        waitFor("the buzz's record", () -> buzzTime(bobId) != null);
        // Ending the buzz cancels the vibration and stores its duration in a record with the id
        // _vibro.
        assertTrue(vibrator.isCancelled());
        // A muted chat's buzz ends in its own record, without touching Bob's.
        long bobs = buzzTime(bobId);
        ServerReplacement.Client dana = server.client("dana");
        String danaId = dana.register("+380503333333", "Dana");
        String hi = dana.sendText("user+" + me, "hi");
        waitFor("dana's chat", () -> DbHelper.getInstance().findFMessage(hi, "user+" + danaId, true) != null);
        // Marks the second chat muted.
        DbHelper.getInstance().updateDialogNotification("user+" + danaId, true);
        dana.call("vibro", new JSONObject().put("chatId", "user+" + me).put("oper", "begin"));
        // The muted chat gets the buzz as a second stored message after the text.
        waitFor("dana's buzz", () -> DbHelper.getInstance().getMessages("user+" + danaId, 0).size() == 2);
        dana.call("vibro", new JSONObject().put("chatId", "user+" + me).put("oper", "end"));
        waitFor("dana's buzz's record", () -> buzzTime(danaId) != null);
        // The first chat's stored duration is unchanged, so the end packet only updated the muted
        // chat's record.
        assertEquals(bobs, (long) buzzTime(bobId));
    }

    /** The stored duration of the chat's buzz, or null. */
    private static Long buzzTime(String userId) {
        // Returns the first _vibro message that has zizz_time and skips messages without that
        // field.
        for (FMessage m : DbHelper.getInstance().getMessages("user+" + userId, 0))
            if ("_vibro".equals(m.getModel().optString("id")) && m.getModel().has("zizz_time"))
                return m.getModel().optLong("zizz_time");
        return null;
    }
}
