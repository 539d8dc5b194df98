package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evvato.server.ServerReplacement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.sip.SipEventStateMachine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls between this device (signed in as "+15550101") and a peer played by the server
 * replacement's client; the peer is in this device's contacts.
 */
abstract class CallSupport extends AppTestBase {

    protected String me, peerId;
    protected ServerReplacement.Client peer;
    protected ActivityController<AcContactInfo> cardCtl;
    private final List<JSONObject> calls = new ArrayList<>();

    /**
     * The device's media player: a file that is there plays, any other source fails as a missing
     * file does, and a player that is not prepared does not start.
     */
    @Before
    public void device() throws Exception {
        sipStopped();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            File f = new File(String.valueOf(get(ds, "dataSource")));
            if (f.length() > 0)
                return new ShadowMediaPlayer.MediaInfo();
            return CallSupport.<RuntimeException>sneaky(new FileNotFoundException(f.getPath()));
        });
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Statics of the call screen and the state machine would outlive the test, as they would a process. */
    @After
    public void endCall() throws Exception {
        for (ActivityController<? extends Activity> c : activities)
            if (c.get() instanceof AcDialer2 && !c.get().isFinishing())
                c.get().finish();
        Field f = SipEventStateMachine.class.getDeclaredField("activeDialogCount");
        f.setAccessible(true);
        f.set(null, 0);
        App.CALL_TYPE_HIDDEN = false;
        App.CALL_TYPE_SENDER = false;
    }

    /** Waits for the SIP engines of ended calls to stop, as a user's next tap would. */
    static void sipStopped() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().contains("SIP THREAD"))
                t.join(5000);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> ShadowMediaPlayer.MediaInfo sneaky(Throwable t) throws T {
        throw (T) t;
    }

    static Object get(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException ignored) {
                }
            }
            throw new IllegalArgumentException(name);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SIP engine's state (the stand-in's). */
    static Object engine(String name) {
        return get(get(LinphoneCoreFactory.instance(), "core"), name);
    }

    /** Signs in, registers the peer and opens its card, which the peer's user info filled. */
    protected AcContactInfo peerCard() throws Exception {
        me = signIn("+15550101");
        peer = server.client("peer-device");
        peerId = peer.register("+15550102", "Bob");
        Bus.getInstance().post(new GetUserInfoRequest(peerId));
        waitFor("the peer's card", () -> DbHelper.getInstance().findChatUserById(peerId, false, 103) != null);
        cardCtl = open(AcContactInfo.class, new Intent(app, AcContactInfo.class).putExtra("user_id", peerId));
        return cardCtl.get();
    }

    protected AlertDialog tapCall() {
        cardCtl.get().findViewById(R.id.ivCall).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the in-app call in the dialog and opens the call screen, the card going to the back. */
    protected AcDialer2 callPeer() throws Exception {
        if (cardCtl == null)
            peerCard();
        AlertDialog d = tapCall();
        d.findViewById(R.id.sender_call_holder).performClick();
        d.findViewById(R.id.ok_button_holder).performClick();
        idle();
        return openStarted();
    }

    /** Opens the activity the app started last, pausing the card as the system would. */
    protected AcDialer2 openStarted() throws Exception {
        final Intent[] i = new Intent[1];
        waitFor("the call screen", () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (cardCtl != null && !cardCtl.get().isPause())
            cardCtl.pause();
        return (AcDialer2) open(AcDialer2.class, i[0]).get();
    }

    /** The call state packet the peer got last, once it has one in this state. */
    protected JSONObject peerGets(String state) throws Exception {
        waitFor("'" + state + "' at the peer", () -> {
            for (JSONObject p : peer.packets())
                if (".callState.sender".equals(p.optString("class")))
                    calls.add(p.getJSONObject("model"));
            return !calls.isEmpty() && state.equals(calls.get(calls.size() - 1).optString("state"));
        });
        return calls.remove(calls.size() - 1);
    }

    /** An outgoing call the peer accepts: the engine connects it. */
    protected AcDialer2 connectedCall() throws Exception {
        AcDialer2 dialer = callPeer();
        peerGets("ring");
        peer.call("callAccepted", new JSONObject().put("userId", me));
        waitFor("the connected call", () -> dialer.findViewById(R.id.time_tv).getVisibility() == View.VISIBLE);
        return dialer;
    }

    /** Runs the main looper for the given time, as it passes. */
    protected void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen closed: the system destroys it and brings the card back. */
    protected void back(AcDialer2 dialer) throws Exception {
        waitFor("the call screen to close", dialer::isFinishing);
        for (ActivityController<? extends Activity> c : activities)
            if (c.get() == dialer)
                c.pause();
        if (cardCtl != null)
            cardCtl.resume();
    }
}
