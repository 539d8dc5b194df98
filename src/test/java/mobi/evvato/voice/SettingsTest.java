/*
 * Drives the settings screen through Robolectric against a replacement server, one test per row:
 * the switches, language and call filter, black list, key publishing and wallet password, history
 * deletion, media cache and reset. Most tests first register a second user, Bob, and sign this
 * device in as ME, so that Bob's messages arrive here and land in the local store. The helpers
 * meAndBob, bobSends and confirm hold that setup and the clicks through confirm dialogs.
 * Assertions read the shared preferences, the local database, the shadowed notification manager,
 * toasts, and the server as seen from other clients.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.evvato.server.ServerReplacement;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.SyncContactsRequest;
import mobi.evvato.voice.tool.BtcCrypter;
import mobi.evvato.voice.tool.Notificator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AcSettings, each row as a user uses it. */
public class SettingsTest extends AppTestBase {

    /**
     * Number this device signs in with; two tests also register a client named tablet under it to
     * see this user's state at the server.
     */
    static final String ME = "+380501112233";
    /**
     * Ids returned by signIn and bob.register, which every chat id of the form user+<id> is built
     * from; only meAndBob sets them, so tests that skip it leave them null.
     */
    private String me, bobId;
    private ServerReplacement.Client bob;

    /** Robolectric's spinner shadow reports every setSelection, which the locale listener repeats. */
    @Before
    public void realSpinners() {
        // Set before the activity under test is built, and cleared again after each test so other
        // test classes see the default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void realSpinnerOff() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Bob is registered before this device signs in, so he already exists at the server when the
     * sign-in runs.
     */
    private void meAndBob() throws Exception {
        bob = server.client("bob");
        bobId = bob.register("+380672223344", "Bob");
        me = signIn(ME);
    }

    /**
     * Assumes the click opened an AlertDialog; if it did not, the cast fails or an older dialog's
     * button is pressed.
     */
    private void confirm(AcSettings s, int row) {
        s.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending work so that callers assert after the action the positive button triggered.
        idle();
    }

    private String bobSends(String text) throws Exception {
        String id = bob.sendText("user+" + me, text);
        // Bob addresses the chat user+<my id>, but this device files it under user+<bobId>, so the
        // wait looks there until the message with the returned id is stored.
        waitFor("bob's message", () -> DbHelper.getInstance().findFMessage(id, "user+" + bobId, true) != null);
        return id;
    }

    private Notification shown() {
        // Reads the notification posted under this fixed id; null means nothing is shown under it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(543435012);
    }

    @Test
    public void switchesAreStoredWhereNotificationsAndSoundReadThem() throws Exception {
        meAndBob();
        AcSettings s = open(AcSettings.class).get();
        // The three arrays are parallel: row id, preference key, and the value the key reads as
        // when unset, e.g. track_location starts false while the others start true.
        int[] ids = {R.id.content18, R.id.filterMessages, R.id.sendReadStatus, R.id.backgroundData, R.id.autoShareLocation, R.id.sound, R.id.notifications};
        String[] keys = {"content_18", "filter_msg", "send_read_status", "background", "track_location", "sound", "notifications"};
        boolean[] defaults = {true, true, true, true, false, true, true};
        for (int i = 0; i < ids.length; i++) {
            s.findViewById(ids[i]).performClick();
            // Passing the default to getBoolean means a row that stored nothing reads as untouched
            // and fails, so each click must write the flipped value.
            assertEquals(keys[i], !defaults[i], pref().getBoolean(keys[i], defaults[i]));
        }
        // Notifications are now off, and sound too, after the loop.
        bobSends("quiet");
        // The badge broadcast shows the message was handled, so the null check below is not made
        // before any notification could have been posted.
        waitFor("the launcher badge", () -> {
            for (Intent i : shadowOf(app).getBroadcastIntents())
                if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                    return true;
            return false;
        });
        assertNull(shown());
        // A second click turns notifications back on; the sound switch stays off.
        s.findViewById(R.id.notifications).performClick();
        bobSends("hi");
        waitFor("the notification", () -> shown() != null);
        // The text joins sender name and message body, "Bob: hi".
        assertEquals("Bob: hi", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notificator's private sound pool is read by reflection.
        SoundPool sounds = ReflectionHelpers.getField(Notificator.getInstance(app), "soundPool");
        // Marking the resource loaded removes not-yet-loaded as a reason for silence, so the false
        // below rests on the sound switch.
        shadowOf(sounds).notifyResourceLoaded(org.linphone.R.raw.lpconfig, true);
        assertFalse(shadowOf(sounds).wasResourcePlayed(org.linphone.R.raw.lpconfig));
    }

    private static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with this flag matches text that contains the string, ignoring case,
        // anywhere in the window's view tree.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void languageRecreatesBothScreensInItAndWhoMayCallIsStored() throws Exception {
        // The same three flags StartupTest sets for a signed-in start; btc_sync_correctly true
        // keeps the wallet password screen from opening over the main screen.
        pref().edit().putBoolean("eula_accepted", true).putBoolean("is_auth", true).putBoolean("btc_sync_correctly", true).commit();
        // The main screen is opened first and held by its controller, so the test can see it
        // recreated as well as the settings screen.
        ActivityController<AcDrawer> main = open(AcDrawer.class);
        AcDrawer oldMain = main.get();
        ActivityController<AcSettings> c = open(AcSettings.class);
        AcSettings old = c.get();
        ((Spinner) old.findViewById(R.id.localeSpinner)).setSelection(1);
        // Selecting position 1 stores ru and recreates both open activities; each controller's
        // get() then returns the new instance, hence assertNotSame.
        idle();
        assertEquals("ru", pref().getString("locale", null));
        assertNotSame(old, c.get());
        assertNotSame(oldMain, main.get());
        assertEquals("ru", c.get().getResources().getConfiguration().locale.getLanguage());
        assertEquals("ru", main.get().getResources().getConfiguration().locale.getLanguage());
        // The same Russian label on both new screens shows their resources switched, not only the
        // stored key.
        assertTrue(shows(c.get(), "Настройки"));
        assertTrue(shows(main.get(), "Настройки"));
        ((Spinner) c.get().findViewById(R.id.callsFilter)).setSelection(1);
        idle();
        // Position 1 of the calls filter is stored as contacts.
        assertEquals("contacts", pref().getString("accept_calls", null));
    }

    @Test
    public void blackListOpensOnlyWithBlockedContactsAndUnblocks() throws Exception {
        // A second device of the same user changes the contact at the server, where this device
        // can only learn of it by syncing.
        ServerReplacement.Client tablet = server.client("tablet");
        tablet.register(ME, "Me");
        meAndBob();
        AcSettings s = open(AcSettings.class).get();
        s.findViewById(R.id.blackList).performClick();
        // With nothing blocked the row shows a toast and starts no screen.
        assertEquals(app.getString(2131231029), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        // Blocking Bob from the tablet and posting a contact sync brings the change here; the wait
        // on the blocked count shows it arrived before the row is clicked again.
        tablet.call("setContact", new JSONObject().put("user", new JSONObject().put("userId", bobId).put("isBlocked", true)));
        Bus.getInstance().post(new SyncContactsRequest());
        waitFor("bob blocked here", () -> DbHelper.getInstance().getBlockedUsersCount() == 1);
        s.findViewById(R.id.blackList).performClick();
        // Now the row opens the contact picker, flagged with the mode_black_list extra.
        AcContactsMulti list = (AcContactsMulti) next(s);
        assertTrue(list.getIntent().hasExtra("mode_black_list"));
        ListView lv = list.findViewById(R.id.content_list);
        waitFor("the blocked list", () -> lv.getAdapter().getCount() == 1);
        // Clicking the only row selects Bob, and the right button closes the list and unblocks
        // him, which the server then reports as isBlocked false.
        lv.getAdapter().getView(0, null, lv).performClick();
        list.findViewById(R.id.btn_right).performClick();
        assertTrue(list.isFinishing());
        waitFor("bob unblocked", () -> !tablet.call("getUser", new JSONObject().put("userId", bobId)).getJSONObject("user").getBoolean("isBlocked"));
    }

    @Test
    public void publishMyMessageKeyAndOpenTheWalletPassword() throws Exception {
        meAndBob();
        // The key below comes from the wallet, so the row is not clicked until the wallet instance
        // exists.
        waitFor("the wallet", () -> WalletTest.running() != null);
        AcSettings s = open(AcSettings.class).get();
        s.findViewById(R.id.exchangeKeys).performClick();
        assertEquals(app.getString(2131230982), ShadowToast.getTextOfLatestToast());
        String key = new BtcCrypter(app).getMyRootPubKey();
        // Publishing is asynchronous, so the server is asked from Bob's side until this user's
        // msgKey equals the local root public key.
        waitFor("my key published", () -> key.equals(bob.call("getUser", new JSONObject().put("userId", me)).getJSONObject("user").getString("msgKey")));
        // The password row starts the wallet password screen with mode create.
        s.findViewById(R.id.currentPasswordTitle).performClick();
        Intent pass = shadowOf(s).getNextStartedActivity();
        assertEquals(AcBtcPass.class.getName(), pass.getComponent().getClassName());
        assertEquals("create", pass.getStringExtra("mode"));
    }

    /** The server forgets my history too (my tablet's view of it), while Bob keeps his. */
    @Test
    public void deleteChatHistoryEmptiesTheChats() throws Exception {
        // The tablet reads history as this user, so an empty list there means the server dropped
        // this user's copy.
        ServerReplacement.Client tablet = server.client("tablet");
        tablet.register(ME, "Me");
        meAndBob();
        bobSends("hi");
        // A pref_history value that the delete action must remove along with the chats.
        pref().edit().putString("pref_history", "hi").commit();
        AcSettings s = open(AcSettings.class).get();
        confirm(s, R.id.deleteHistory);
        assertEquals(app.getString(2131230894), ShadowToast.getTextOfLatestToast());
        assertFalse(pref().contains("pref_history"));
        // Both the dialog row and its messages have to be gone.
        waitFor("no chats", () -> DbHelper.getInstance().findDialog("user+" + bobId, false, false) == null
                && DbHelper.getInstance().getMessages("user+" + bobId, 0).isEmpty());
        waitFor("my history gone at the server", () -> tablet.call("history", new JSONObject().put("chatId", "user+" + bobId)).getJSONArray("messages").length() == 0);
        // Bob's own chat still holds his one message.
        assertEquals(1, bob.call("history", new JSONObject().put("chatId", "user+" + me)).getJSONArray("messages").length());
    }

    @Test
    public void clearDownloadedMediaEmptiesTheCache() throws Exception {
        // A 4096-byte file in the cache directory and a bitmap in the image loader's memory cache;
        // confirming the row must remove both.
        File media = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream f = new FileOutputStream(media)) {
            f.write(new byte[4096]);
        }
        ImageLoader.getInstance().getMemoryCache().put("shown", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        AcSettings s = open(AcSettings.class).get();
        confirm(s, R.id.clearDownloadDir);
        assertFalse(media.exists());
        assertNull(ImageLoader.getInstance().getMemoryCache().get("shown"));
        // Only the start of the toast is matched, so text after the fixed part does not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(2131231004)));
    }

    @Test
    public void resetSettingsRestoresDefaultsButKeepsTheLanguage() throws Exception {
        meAndBob();
        bobSends("hi");
        // Muting Bob's dialog checks that the reset reaches the database as well as the
        // preferences.
        DbHelper.getInstance().updateDialogNotification("user+" + bobId, true);
        // Every value here is off its default; after the reset sound, content_18 and
        // track_location are back to their defaults while locale and accept_calls keep what was
        // set.
        pref().edit().putBoolean("sound", false).putBoolean("content_18", false).putBoolean("track_location", true)
                .putString("locale", "en").putString("accept_calls", "contacts").commit();
        AcSettings s = open(AcSettings.class).get();
        confirm(s, R.id.resetSettings);
        assertEquals(app.getString(2131230970), ShadowToast.getTextOfLatestToast());
        assertTrue(pref().getBoolean("sound", false));
        // The open switch already reads checked, so the screen reflects the reset without being
        // reopened.
        assertTrue(((Switch) s.findViewById(R.id.content18)).isChecked());
        assertFalse(pref().getBoolean("track_location", true));
        assertEquals("en", pref().getString("locale", null));
        assertEquals("contacts", pref().getString("accept_calls", null));
        assertFalse(DbHelper.getInstance().findDialog("user+" + bobId, false, false).isDisableNotification());
    }
}
