/*
 * Drives the main screen's profile page against the local server replacement. Each test first
 * calls menu(), which signs in, opens the menu page and keeps a second client for the same account
 * in the tablet field. The test then clicks views and answers the activities the app starts, using
 * Robolectric shadows. Finally it waits until the server, read back through mine(), or the image
 * loader's memory cache shows the result. Event counters are bus listeners registered just before
 * the action they count, so they only see posts made after that point.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.evvato.voice.tool.Tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ModMenu, AcDrawer's page 0: my profile and the service menu. */
public class ProfileTest extends AppTestBase {

    /**
     * The number is stored without a leading plus; the QR test below expects the app to add the
     * plus when it passes the number on.
     */
    static final String PHONE = "380501112233";
    /**
     * Set by menu() and used by mine(), so every test that reads the server record must call
     * menu() first.
     */
    private ServerReplacement.Client tablet;

    /** My profile as my other device left it; this device signs in and opens the menu from the chat list. */
    private AcDrawer menu() throws Exception {
        // The name and description are set from another client before this device signs in, so
        // what the menu shows can only have come from the server.
        tablet = server.client("tablet");
        tablet.register(PHONE, "Ann");
        tablet.call("setSelf", new JSONObject().put("description", "At work"));
        signIn(PHONE);
        AcDrawer d = open(AcDrawer.class).get();
        d.findViewById(R.id.ivShowMenu).performClick();
        // The menu page is treated as ready only once its "ModMenu" bus listener is registered;
        // clicking its buttons before then could reach views that are not yet bound.
        waitFor("the menu", () -> Bus.getInstance().isRegistered("ModMenu"));
        return d;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JSONObject mine() throws Exception {
        // Reads this account's user record from the server, using the user id this device stored
        // at sign-in; if no id is stored, an empty string is sent.
        return tablet.call("getUser", new JSONObject().put("userId", pref().getString("my_userid", ""))).getJSONObject("user");
    }

    /**
     * Registers a bus listener for the named event and returns a counter that rises once for each
     * later post; posts made before this call are not counted.
     */
    private AtomicInteger count(String event) {
        AtomicInteger n = new AtomicInteger();
        Bus.getInstance().register(evt -> n.incrementAndGet(), event);
        return n;
    }

    @Test
    public void seeMyProfileShowsTheServersNameAndStatus() throws Exception {
        AcDrawer d = menu();
        waitFor("the name", () -> "Ann".equals(text(d, R.id.mod_menu_tv_name)));
        assertEquals("At work", text(d, R.id.mod_menu_tv_status));
        // Page 0 of the pager is the menu page, so opening the menu must have moved the pager
        // there.
        assertEquals(0, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void editMyNameSendsOnceAndCancelRestores() throws Exception {
        AcDrawer d = menu();
        waitFor("the name", () -> "Ann".equals(text(d, R.id.mod_menu_tv_name)));
        AtomicInteger sent = count("SetMySelfRequest");
        d.findViewById(R.id.mod_menu_btn_edit).performClick();
        ((EditText) d.findViewById(R.id.mod_menu_et_name)).setText("Anna");
        // Cancel must throw away the typed name and bring back the name from the server.
        d.findViewById(R.id.mod_menu_btn_cancel).performClick();
        assertEquals("Ann", text(d, R.id.mod_menu_tv_name));
        d.findViewById(R.id.mod_menu_btn_edit).performClick();
        // Confirming with no field changed must send nothing, which the zero count checks.
        d.findViewById(R.id.mod_menu_btn_ok).performClick();
        assertEquals(0, sent.get());
        d.findViewById(R.id.mod_menu_btn_edit).performClick();
        ((EditText) d.findViewById(R.id.mod_menu_et_name)).setText("Anna");
        ((EditText) d.findViewById(R.id.mod_menu_et_status)).setText("Away");
        // Changing the name and the status together must produce exactly one request, and the
        // label updates before the server answers.
        d.findViewById(R.id.mod_menu_btn_ok).performClick();
        assertEquals("Anna", text(d, R.id.mod_menu_tv_name));
        assertEquals(1, sent.get());
        // The server is polled because the request is sent asynchronously; mine() runs one server
        // call for each field it checks.
        waitFor("the server", () -> "Anna".equals(mine().getString("name")) && "Away".equals(mine().getString("description")));
    }

    /**
     * Marks external storage as mounted, enters edit mode, taps the photo and then the given
     * button in the source dialog. It returns the next activity the drawer started for a result,
     * or null if none was started.
     */
    private ShadowActivity.IntentForResult avatarSource(AcDrawer d, int button) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        d.findViewById(R.id.mod_menu_btn_edit).performClick();
        d.findViewById(R.id.tcp_photo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return shadowOf(d).getNextStartedActivityForResult();
    }

    /** Plays the system's crop screen: it writes a 400x400 JPEG where it is told to. */
    private byte[] crop(AcDrawer d) throws Exception {
        // The crop request must be the next started-for-result activity, so any earlier one has to
        // have been taken off the queue already.
        ShadowActivity.IntentForResult crop = shadowOf(d).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2002, crop.requestCode);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 400 by 400 bitmap compressed as JPEG at quality 90; these exact bytes are later
        // compared with the uploaded file.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes to the path of the output uri carried by the crop intent, as the system crop
        // screen would.
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            f.write(jpeg.toByteArray());
        }
        // The result intent is empty because the image already sits at the agreed output location.
        shadowOf(d).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The preview counts as shown once the image loader's memory cache holds a key for the
        // file uri.
        waitFor("the preview", () -> shown("file://" + out.getPath()));
        return jpeg.toByteArray();
    }

    private boolean shown(String uri) {
        // True when the memory cache holds at least one key for the uri.
        return !MemoryCacheUtils.findCacheKeysForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    private byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Try-with-resources closes the connection stream whatever Tool.getBytes does with it.
            return Tool.getBytes(in);
        }
    }

    @Test
    public void changeMyAvatarWithTheCameraSendsTheCroppedBytes() throws Exception {
        AcDrawer d = menu();
        ShadowActivity.IntentForResult shot = avatarSource(d, R.id.bt_camera);
        assertEquals(AcCamera.class.getName(), shot.intent.getComponent().getClassName());
        assertEquals(2001, shot.requestCode);
        // Opens the app's camera screen with the very intent it was started with. It then taps the
        // second child of the root layout, which must finish the screen with a result.
        AcCamera cam = (AcCamera) open(AcCamera.class, shot.intent).get();
        ((ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(cam.isFinishing());
        // Hands the camera's result code and intent back to the drawer, as the system does once
        // the camera screen finishes.
        shadowOf(d).receiveResult(shot.intent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        byte[] jpeg = crop(d);
        // The upload starts only when the edit is confirmed.
        d.findViewById(R.id.mod_menu_btn_ok).performClick();
        waitFor("the upload", () -> !mine().getString("photo").isEmpty());
        // The server must store exactly the cropped bytes, with no re-encoding on the way.
        assertArrayEquals(jpeg, download(mine().getString("photo")));
        // Afterwards the menu must load the avatar from the server url, not just the local file.
        waitFor("my avatar from the server", () -> shown(mine().getString("photo")));
    }

    @Test
    public void changeMyAvatarFromTheGalleryAndRemoveIt() throws Exception {
        AcDrawer d = menu();
        ShadowActivity.IntentForResult pick = avatarSource(d, R.id.bt_gallery);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A media content uri; the crop request that follows must carry it as its data.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // peek leaves the crop request on the queue so that crop() can take it.
        assertEquals(picked, shadowOf(d).peekNextStartedActivityForResult().intent.getData());
        byte[] jpeg = crop(d);
        d.findViewById(R.id.mod_menu_btn_ok).performClick();
        waitFor("the upload", () -> !mine().getString("photo").isEmpty());
        assertArrayEquals(jpeg, download(mine().getString("photo")));

        // Remove starts no activity, so the returned value is ignored.
        avatarSource(d, R.id.bt_remove);
        d.findViewById(R.id.mod_menu_btn_ok).performClick();
        waitFor("the removal", () -> mine().getString("photo").isEmpty());
        // After removal the stored photo url is an empty string rather than a missing key.
        assertEquals("", pref().getString("url_photo", null));
    }

    @Test
    public void showMyQrCodeOpensItForMyPhone() throws Exception {
        AcDrawer d = menu();
        // Waits until the contact list saved in preferences includes the phone, because the QR
        // button uses it.
        waitFor("my contacts", () -> pref().getString("profile_contacts", "[]").contains(PHONE));
        d.findViewById(R.id.mod_menu_btn_qr).performClick();
        Intent qr = shadowOf(d).getNextStartedActivity();
        assertEquals(AcQrCode.class.getName(), qr.getComponent().getClassName());
        // The screen receives the number with a plus added in front of the stored digits.
        assertEquals("+" + PHONE, qr.getStringExtra("phone_number"));
    }

    @Test
    public void qrButtonIsDimmedWithoutAPhone() throws Exception {
        // The preferences mark the user as signed in, but the only contact is an email and there
        // is no server sign-in, so no phone number is known.
        pref().edit().putBoolean("eula_accepted", true).putBoolean("is_auth", true).putBoolean("btc_sync_correctly", true)
                .putString("my_name", "Ann").putString("profile_contacts", "[{\"type\":\"email\",\"value\":\"ann@example.org\"}]").commit();
        AcDrawer d = open(AcDrawer.class).get();
        d.findViewById(R.id.ivShowMenu).performClick();
        waitFor("the menu", () -> Bus.getInstance().isRegistered("ModMenu"));
        d.findViewById(R.id.mod_menu_btn_qr).performClick();
        assertEquals(null, shadowOf(d).getNextStartedActivity());
        // Instead of opening anything, the button is dimmed to half opacity.
        assertEquals(0.5f, d.findViewById(R.id.mod_menu_btn_qr).getAlpha(), 0);
    }

    @Test
    public void serviceButtonsOpenTheRobotChatWithAPreloaderUntilItsFormArrives() throws Exception {
        AcDrawer d = menu();
        // Each of the four service buttons must open the same robot chat.
        for (int button : new int[]{R.id.mod_menu_btn_refil, R.id.mod_menu_btn_transfer, R.id.mod_menu_btn_cart, R.id.mod_menu_btn_wallet}) {
            AcChat chat;
            View preloader;
            // A slow network: the server answers once the chat is open.
            synchronized (server) {
                // These steps run while the test holds the server object's monitor; the form is
                // expected only after the block releases it.
                d.findViewById(button).performClick();
                chat = (AcChat) next(d);
                assertEquals("user+sender", chat.getIntent().getStringExtra("extra_chat_id"));
                preloader = chat.findViewById(R.id.rlPreLoader);
                // Both the chat's bus registration and a visible preloader must be seen before the
                // lock is released, otherwise the form could arrive first.
                waitFor("the chat", () -> Bus.getInstance().isRegistered("AcChat") && preloader.getVisibility() == View.VISIBLE);
            }
            // Sooner than the preloader's own 10 s timeout.
            waitFor("the form", () -> preloader.getVisibility() == View.GONE, 6000);
            // Tears down the newest activity, the chat, so the next button is clicked from the
            // drawer again.
            activities.get(activities.size() - 1).pause().stop().destroy();
        }
    }

    @Test
    public void menuOpensSettingsTheBitcoinBotsCardAndGoesBack() throws Exception {
        AcDrawer d = menu();
        d.findViewById(R.id.mod_menu_btn_settings).performClick();
        // Settings is only checked as started; it is not opened.
        assertEquals(AcSettings.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.mod_menu_btn_bitcoins).performClick();
        Activity card = next(d);
        assertTrue(card instanceof AcContactInfo);
        assertEquals("i69991017392", card.getIntent().getStringExtra("user_id"));
        // The contact card must stay open rather than finish at once.
        assertFalse(card.isFinishing());
        d.findViewById(R.id.mod_menu_btn_back).performClick();
        // Idling lets the pager's scroll settle before its page is read; back leaves the menu for
        // page 1.
        idle();
        assertEquals(1, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
    }
}
