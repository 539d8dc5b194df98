/*
 * Walks the sign-in flow screen by screen against the server replacement. register() accepts the
 * EULA, opens the preloader and keeps the registration activity it starts in reg, which view,
 * text, type and box read from. On the pager, page 0 takes the phone number, page 2 takes the code
 * and page 1 shows status text in tvInfo. Codes come from server.otp, and SMS arrive as broadcast
 * PDUs built by pdu(). Later tests cover the session ending, logging out from settings, the update
 * prompt, the main screen's pages and the connectivity banner.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.AuthStepRequest;
import mobi.evvato.voice.events.CloseModMenuEvent;
import mobi.evvato.voice.events.GetMySelfRequest;
import mobi.evvato.voice.events.OnRegEvent;
import mobi.evvato.voice.events.OpenModMenuEvent;
import mobi.evvato.voice.events.SendLocaleRequest;
import mobi.evvato.voice.model.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Registration (AcAuthorization and its pages), the session's end and the main screen. */
public class RegistrationTest extends AppTestBase {


    static final String PHONE = "+380501234567";

    /**
     * Set only by register(); the view helpers below need it.
     */
    private AcAuthorization reg;

    /** A start after the EULA without a session: the service runs and registration shows. */
    private ViewPager register() throws Exception {
        // EULA accepted but no session, so the preloader must go on to registration.
        pref().edit().putBoolean("eula_accepted", true).commit();
        AcPreloader p = open(AcPreloader.class).get();
        startServices();
        reg = (AcAuthorization) next(p);
        return reg.findViewById(org.linphone.R.bool.show_tutorials_instead_of_app);
    }

    private View view(int id) {
        return reg.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String s) {
        // Appends one character at a time, so the field's input filters and watchers see each
        // keystroke as they would while typing, unlike a single setText.
        for (char c : s.toCharArray())
            ((EditText) view(id)).getText().append(c);
    }

    /**
     * The i-th child of the code row; the tests use boxes 0 to 3.
     */
    private EditText box(int i) {
        return (EditText) ((LinearLayout) view(R.id.llOTP)).getChildAt(i);
    }

    /** Types the number over the prefilled "+" and taps Register; waits for the page the answer opens. */
    private void sendPhone(ViewPager pager, String phone, int page) throws Exception {
        ((EditText) view(R.id.etField)).setText("+");
        // Skips the phone's first character, the plus, because the field has just been reset to
        // "+".
        type(R.id.etField, phone.substring(1));
        view(R.id.btnReg).performClick();
        // The expected page depends on the server's answer: 2 for the code page, 1 when another
        // device must confirm.
        waitFor("page " + page, () -> pager.getCurrentItem() == page);
    }

    private void typeCode(String code) {
        // Fills boxes 0 to 3 with the first four characters, so the code must have at least four.
        for (int i = 0; i < 4; i++)
            box(i).getText().append(code.charAt(i));
        idle();
    }

    private String wrong(String code) {
        // Adds one modulo 10000 and pads to four digits, so "0420" becomes "0421" and "9999"
        // becomes "0000"; the result always differs from a four-digit numeric code.
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length()}, 0, 16);
        int acc = 0, bits = 0;
        for (char c : body.toCharArray()) {
            // Keeps each character's low 7 bits and places them above the bits still pending in
            // acc.
            acc |= (c & 0x7f) << bits;
            // Whenever 8 or more bits are pending, the low byte is written and shifted out. For
            // example, two characters make 14 bits: one byte is written and 6 bits stay pending.
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
                o.write(acc & 0xff);
        }
        // Leftover bits become a final byte, so three characters, 21 bits, give 3 bytes.
        if (bits > 0)
            o.write(acc);
        return o.toByteArray();
    }

    private void sms(String body) {
        // The pdus extra is an array holding the single PDU; idling lets the SMS receiver run.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(body)}));
        idle();
    }

    private <T> List<T> listen(Class<T> cls) {
        List<T> got = new ArrayList<>();
        Bus.getInstance().register(evt -> got.add(cls.cast(evt)), cls.getSimpleName());
        return got;
    }

    /** A signed-in start: the preloader opens the main screen on the chat list. */
    private AcDrawer drawer() throws Exception {
        signIn(PHONE);
        // Signs in, then opens the preloader; the activity it starts next must be the main screen.
        return (AcDrawer) next(open(AcPreloader.class).get());
    }

    @Test
    public void startWithoutSessionSendsTheLocaleAndOpensRegistration() throws Exception {
        // The stored locale must be sent to the server on start.
        pref().edit().putString("locale", "uk").commit();
        List<SendLocaleRequest> sent = listen(SendLocaleRequest.class);
        assertEquals(0, register().getCurrentItem());
        // The dispatcher's bus registration shows that the service started.
        assertTrue(Bus.getInstance().isRegistered(SrvDispatcher.class.getSimpleName()));
        assertEquals("uk", sent.get(0).getLocale());
    }

    @Test
    public void readTheEulaFromTheRegistrationPage() throws Exception {
        register();
        view(R.id.tvEula).performClick();
        AcEULA eula = (AcEULA) next(reg);
        assertTrue(((TextView) eula.findViewById(R.id.eula_text)).getText().toString().startsWith("END USER LICENSE AGREEMENT"));
        eula.findViewById(R.id.eula_button).performClick();
        assertTrue(eula.isFinishing());
    }

    @Test
    public void registerWithPhoneNumberMovesToCodePage() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("380509876543");
        ViewPager pager = register();
        // The phone field is prefilled from the SIM's line number with a plus added.
        assertEquals("+380509876543", text(R.id.etField));
        ((EditText) view(R.id.etField)).setText("+");
        // Non-digits are dropped and the length is capped at 15 digits: the 16 digits typed keep
        // only "123456789012345".
        type(R.id.etField, "12a3456789-0123456");
        assertEquals("+123456789012345", text(R.id.etField));

        ((EditText) view(R.id.etField)).setText("+123456789");
        // Nine digits are rejected with a toast, and the server issues no code.
        view(R.id.btnReg).performClick();
        assertEquals(app.getString(R.string.wrong_phone_message), ShadowToast.getTextOfLatestToast());
        assertNull(server.otp("+123456789"));

        sendPhone(pager, PHONE, 2);
        assertEquals(4, server.otp(PHONE).length());
        assertTrue(text(R.id.tvDescrAuthTwo).contains(PHONE));
    }

    @Test
    public void enterTheCodeBoxByBoxSignsIn() throws Exception {
        ViewPager pager = register();
        sendPhone(pager, PHONE, 2);
        // A wrong code shows the error text and does not sign in.
        typeCode(wrong(server.otp(PHONE)));
        waitFor("the error", () -> view(R.id.tvErrorAuth).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.wrong_auth_code), text(R.id.tvErrorAuth));
        assertFalse(pref().getBoolean("is_auth", false));

        // Clearing the boxes from last to first must return focus to box 0.
        for (int i = 3; i >= 0; i--)
            box(i).setText("");
        assertTrue(box(0).hasFocus());
        typeCode(server.otp(PHONE));
        waitFor("sign-in", () -> pager.getCurrentItem() == 1 && pref().getBoolean("is_auth", false));
        // The user id is "i" followed by the phone's digits without the plus.
        assertEquals("i380501234567", pref().getString("my_userid", null));
        assertFalse(pref().getString("sip_password", "").isEmpty());
        assertFalse(pref().getString("auth_token", "").isEmpty());
        assertEquals(app.getString(2131230886), text(R.id.tvInfo));
        // The main screen opens only after a delay: nothing is started at once, then it is started
        // after two seconds of main looper time and registration finishes.
        assertNull(shadowOf(reg).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(AcDrawer.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void codeFromSmsIsUsedOnlyOnTheCodePage() throws Exception {
        ViewPager pager = register();
        // An SMS that arrives before the code page exists is ignored, so box 0 stays empty.
        sms("Sender.Mobi: 99-99");
        sendPhone(pager, PHONE, 2);
        assertEquals("", box(0).getText().toString());
        String code = server.otp(PHONE);
        // On the code page, an SMS holding the code split two and two around a hyphen fills the
        // boxes and signs in.
        sms("Your code Sender.Mobi: " + code.substring(0, 2) + "-" + code.substring(2));
        waitFor("sign-in", () -> pager.getCurrentItem() == 1 && pref().getBoolean("is_auth", false));
        assertEquals(code.charAt(3), box(3).getText().charAt(0));
    }

    @Test
    public void aCodeKeptFromAnSmsIsNotSentAgainWhenTheCodePageIsBuiltAgain() throws Exception {
        ViewPager pager = register();
        sendPhone(pager, PHONE, 2);
        String code = wrong(server.otp(PHONE));
        sms("Your code Sender.Mobi: " + code.substring(0, 2) + "-" + code.substring(2));
        waitFor("the error", () -> view(R.id.tvErrorAuth).getVisibility() == View.VISIBLE);
        // The IVR button returns to the phone page.
        view(R.id.btnIVR).performClick();
        // The listener is added after the failed SMS code, so it only counts requests from the
        // second number entry.
        List<AuthStepRequest> sent = listen(AuthStepRequest.class);
        sendPhone(pager, PHONE, 2);
        // Exactly one request, for the phone step: the code kept from the SMS is not sent again
        // when the code page is rebuilt.
        assertEquals(1, sent.size());
        assertEquals("phone", sent.get(0).getStep());
    }

    @Test
    public void changeTheNumberThenAskForACall() throws Exception {
        ViewPager pager = register();
        sendPhone(pager, PHONE, 2);
        view(R.id.btnIVR).performClick();
        assertEquals(0, pager.getCurrentItem());
        sendPhone(pager, "+380507654321", 2);
        assertTrue(text(R.id.tvDescrAuthTwo).contains("+380507654321"));

        // Asking for a call shows page 1 with the call message for the new number and an accept
        // button, then moves on to the code page.
        view(R.id.btnFB).performClick();
        waitFor("the call page", () -> pager.getCurrentItem() == 1);
        assertEquals(String.format(app.getString(2131230887), "+380507654321"), text(R.id.tvInfo));
        assertEquals(View.VISIBLE, view(R.id.btnAccept).getVisibility());
        waitFor("the code page after the call", () -> pager.getCurrentItem() == 2);
        typeCode(server.otp("+380507654321"));
        waitFor("sign-in", () -> pref().getBoolean("is_auth", false));
    }

    @Test
    public void confirmOrAbortASignInActiveOnAnotherDevice() throws Exception {
        ServerReplacement.Client tablet = server.client("Pixel 7");
        tablet.register(PHONE, "Ann");
        tablet.packets();
        ViewPager pager = register();
        // With another device already active, the answer opens page 1 naming that device.
        sendPhone(pager, PHONE, 1);
        assertEquals(String.format(app.getString(2131230885), "Pixel 7"), text(R.id.tvInfo));
        // Accepting here aborts and goes back to the phone page.
        view(R.id.btnAccept).performClick();
        waitFor("the phone page", () -> pager.getCurrentItem() == 0);

        sendPhone(pager, PHONE, 1);
        String procId = null;
        // Looks in the other client's packets for the auth request's procId and confirms as that
        // device; if there are several such packets, the last one wins.
        for (JSONObject p : tablet.packets())
            if ("isauth.authrobot.sender".equals(p.optString("class")))
                procId = p.getJSONObject("model").getString("procId");
        tablet.call("auth", new JSONObject().put("step", "confirm").put("procId", procId));
        waitFor("the code page", () -> pager.getCurrentItem() == 2);
        typeCode(server.otp(PHONE));
        waitFor("sign-in", () -> pager.getCurrentItem() == 1 && pref().getBoolean("is_auth", false));
    }

    @Test
    public void noAnswerWithin25SecondsShowsTheTimeoutError() throws Exception {
        ViewPager pager = register();
        server.stop();
        ((EditText) view(R.id.etField)).setText(PHONE);
        view(R.id.btnReg).performClick();
        // After 24 seconds without an answer no error shows yet, and it must appear within 3 more
        // seconds.
        Thread.sleep(24000);
        idle();
        assertEquals(View.GONE, view(R.id.tvError).getVisibility());
        waitFor("the timeout", () -> view(R.id.tvError).getVisibility() == View.VISIBLE, 3000);
        assertEquals(app.getString(2131230994), text(R.id.tvError));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void sessionEndReplacesTheTaskWithRegistration() throws Exception {
        pref().edit().putBoolean("eula_accepted", true).commit();
        // The event starts registration with FLAG_ACTIVITY_CLEAR_TASK; once registration is open,
        // a second event starts nothing.
        Bus.getInstance().post(new OnRegEvent());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AcAuthorization.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        open(AcAuthorization.class, i);
        Bus.getInstance().post(new OnRegEvent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverAsksForAnUpdate() throws Exception {
        // With the server's minimum version at 1.1, the main screen must show the update toast and
        // open the store page for its package.
        server.minVersion = "1.1";
        AcDrawer d = drawer();
        waitFor("the toast", () -> app.getString(R.string.needUpdate).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(d).getNextStartedActivity().getDataString());
    }

    /** Robolectric's spinner shadow reports every setSelection, which AcSettings' locale listener repeats. */
    private AcSettings settings() {
        // The property is set only while the activity is created and is cleared in finally, so
        // other tests keep the default shadow.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            return open(AcSettings.class).get();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void logOutThisDevice() throws Exception {
        signIn(PHONE);
        // A saved local dialog lets the test see the data wipe.
        Dialog chat = new Dialog();
        chat.setChatId("user+sender");
        DbHelper.getInstance().saveDialog(chat);
        // This device as the server knows it.
        ServerReplacement.Client device = server.client(pref().getString("udid", null));
        // Sets the device's auth token on the server client through reflection, so the test can
        // call the server as this device.
        field(ServerReplacement.Client.class, "token").set(device, App.authToken);
        // The server url must survive the logout, while is_auth is removed.
        String url = serverPref().getString("server_url", null);
        AcSettings s = settings();
        s.findViewById(R.id.removeCurrentDeviceTitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pref().contains("is_auth"));
        assertEquals(url, serverPref().getString("server_url", null));
        assertEquals(AcPreloader.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor("the local data wiped", () -> DbHelper.getInstance().findDialog("user+sender", false, false) == null);
        waitFor("the server signed this device out", () -> signedOut(device));
    }

    @Test
    public void logOutMyOtherDevices() throws Exception {
        ServerReplacement.Client tablet = server.client("tablet");
        tablet.register(PHONE, "Ann");
        signIn(PHONE);
        AcSettings s = settings();
        s.findViewById(R.id.removeOtherDevices).performClick();
        // Logging out the other devices finishes settings and opens the robot chat; the other
        // device's calls must then fail.
        assertTrue(s.isFinishing());
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(AcChat.class.getName(), i.getComponent().getClassName());
        assertEquals("user+sender", i.getStringExtra("extra_chat_id"));
        waitFor("the tablet signed out", () -> signedOut(tablet));
    }

    @Test
    public void theServerEndsTheSessionAndRegistrationOpensOnce() throws Exception {
        ServerReplacement.Client tablet = server.client("tablet");
        tablet.register(PHONE, "Ann");
        drawer();
        tablet.call("disableOtherDevices", new JSONObject());
        // Both requests meet the ended session, yet registration must be started only once.
        Bus.getInstance().post(new GetMySelfRequest());
        Bus.getInstance().post(new GetMySelfRequest());
        waitFor("the session ended", () -> !pref().contains("is_auth"));
        // The sleep and idle let any late second start happen before the test asserts that none
        // did.
        Thread.sleep(500);
        idle();
        assertEquals(AcAuthorization.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A call rejected with IllegalStateException counts as signed out; any other exception
     * propagates.
     */
    private static boolean signedOut(ServerReplacement.Client device) throws Exception {
        try {
            device.call("getSelf", new JSONObject());
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void mainScreenPagesAndBackExit() throws Exception {
        AcDrawer d = drawer();
        ViewPager pager = d.findViewById(R.id.pager);
        // The main screen starts on page 1.
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        // Dragging by the full width moves to page 0; a second of looper time lets the scroll
        // finish.
        pager.fakeDragBy(pager.getWidth());
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, pager.getCurrentItem());
        Bus.getInstance().post(new CloseModMenuEvent());
        assertEquals(1, pager.getCurrentItem());
        Bus.getInstance().post(new OpenModMenuEvent());
        assertEquals(0, pager.getCurrentItem());
        Bus.getInstance().post(new CloseModMenuEvent());
        // From page 1, the first back goes to the menu page without finishing, and the second back
        // finishes.
        d.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(d.isFinishing());
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }

    private boolean banner(AcDrawer d) {
        return find((ViewGroup) d.findViewById(android.R.id.content), app.getString(R.string.error_connectivity));
    }

    /**
     * Searches depth first for a TextView whose text equals the string exactly; && binds tighter
     * than ||, so each alternative is checked on its own.
     */
    private static boolean find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                    || v instanceof ViewGroup && find((ViewGroup) v, text))
                return true;
        }
        return false;
    }

    @Test
    public void noConnectionBannerWhileTheServerIsUnreachable() throws Exception {
        AcDrawer d = drawer();
        assertFalse(banner(d));
        server.stop();
        // The banner may take up to 30 seconds to appear, and the connectivity preference then
        // becomes false.
        waitFor("the banner", () -> banner(d), 30000);
        assertFalse(pref().getBoolean("pref_connectivity", true));
        // Starts a new server on port 0, so a free port is chosen, and points the stored url at
        // it. Each poll idles the looper for 500 ms so scheduled reconnects run.
        server = new ServerReplacement(0).start();
        serverPref().edit().putString("server_url", "http://127.0.0.1:" + server.port()).commit();
        waitFor("the banner gone", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !banner(d);
        }, 30000);
        assertTrue(pref().getBoolean("pref_connectivity", false));
    }
}
