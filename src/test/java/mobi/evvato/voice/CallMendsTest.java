/*
 * Checks call behaviour through CallSupport's helpers: each test signs in, opens the peer's card,
 * or places or receives a call, then reads state the screen does not show directly. That state
 * comes by reflection from the activity, the SIP engine and Robolectric shadows, or from events
 * caught on the Bus. Several tests end or close a call and then check that nothing of it lingers:
 * no call type, no phone listener, no ticking timer, no second ringtone.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Map;

import mobi.evvato.voice.events.sip.SipCoreRegResult;
import mobi.evvato.voice.events.sip.SipUICallStatsEvent;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.sip.SipEventStateMachine;
import mobi.evvato.voice.sip.SipStatisticV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Faults on the call paths, each mended in place. */
public class CallMendsTest extends CallSupport {

    @Test
    public void supportCallAddsTheNumberAsAPhoneContact() throws Exception {
        AcContactInfo card = peerCard();
        ChatUser support = new ChatUser();
        support.setUserId("sender");
        support.setCompany(true);
        // For a company user with a number, the next activity the app starts must be an
        // ACTION_DIAL intent rather than the call screen.
        card.callWith(support, "+15550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        // Reads the last contact, so the number must have been appended; an empty list throws
        // here.
        Contact c = support.getContacts().get(support.getContacts().size() - 1);
        assertEquals("phone", c.getType());
        assertEquals("380000000000", c.getValue());
    }

    @Test
    public void callStartsWithTheMicMutedAsShown() throws Exception {
        AcDialer2 dialer = callPeer();
        ImageView mic = dialer.findViewById(R.id.muteMicButton);
        // getCreatedFromResId gives the resource the icon was loaded from; the icon and the
        // engine's micMuted flag must agree both before and after the click.
        assertEquals(R.drawable.mic_disabled_button_selector, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertTrue((Boolean) engine("micMuted"));
        mic.performClick();
        assertEquals(R.drawable.mic_enabled_button_selector, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertFalse((Boolean) engine("micMuted"));
    }

    /** The statistic sent while the screen is paused is a copy that keeps the call's losses. */
    @Test
    public void pausedScreenStillSendsCallStatistics() throws Exception {
        AcContactInfo card = peerCard();
        // A fresh statistic object goes into the static field, so the stats event below fills this
        // one.
        SipEventStateMachine.sipStatisticV2 = new SipStatisticV2(app);
        // The fourth value, 0.2, comes back as "Data-Loss: 0.200000" in the model checked below.
        Bus.getInstance().post(new SipUICallStatsEvent(4.5f, 4.5f, 30f, 0.2f));
        final JSONObject[] sent = new JSONObject[1];
        // Registered before the dialog is shown, so the request it sends is caught; the
        // one-element array lets the lambda keep the model.
        Bus.getInstance().register(e -> sent[0] = ((mobi.evvato.voice.events.sip.SipSendStatisticRequest) e).getModel(),
                "SipSendStatisticRequest");
        // The card is paused before the feedback dialog opens, and the request must still be sent;
        // an empty comment goes out as "Comment: -".
        cardCtl.pause();
        card.showSipFeedbackDialog();
        assertEquals("Comment: -", sent[0].getString("field17"));
        assertEquals("Data-Loss: 0.200000", sent[0].getString("field13"));
    }

    /** A call rings in while the device has no active network: the call screen still opens. */
    @Test
    public void callRingsInWithoutActiveNetwork() throws Exception {
        peerCard();
        // With no active network info set, the incoming call must still start the call screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        peer.call("callStart", new JSONObject().put("userId", me));
        assertEquals("mobi.evvato.start.incoming.call", openStarted().getIntent().getAction());
    }

    /**
     * An ended call leaves "no call" behind: a busy answer while the call screen is in the
     * background, and a hang-up, after which a later registration reopens no call screen.
     */
    @Test
    public void endedCallLeavesNoCallBehind() throws Exception {
        AcDialer2 dialer = callPeer();
        peerGets("ring");
        // Pausing the dialer's controller puts the call screen in the background before the peer
        // answers busy.
        for (ActivityController<? extends Activity> c : activities)
            if (c.get() == dialer)
                c.pause();
        peer.call("callStop", new JSONObject().put("userId", me).put("code", "busy"));
        // Waits until the state machine's CALL_TYPE, read by reflection, is "-1", the value this
        // check takes as no call.
        waitFor("no call", () -> "-1".equals(get(SipEventStateMachine.getInstance(), "CALL_TYPE")));
        // Joins the ended call's SIP threads, so the incoming call below starts only after they
        // finish.
        sipStopped();

        peer.call("callStart", new JSONObject().put("userId", me));
        AcDialer2 in = openStarted();
        in.findViewById(R.id.acceptButton).performClick();
        assertTrue(LinphoneCoreFactory.remoteInvite());
        waitFor("the connected call", () -> in.findViewById(R.id.time_tv).getVisibility() == View.VISIBLE);
        assertTrue(LinphoneCoreFactory.remoteHangUp());
        back(in);
        sipStopped();
        // A fresh registration result is what could reopen a screen for a call left behind; the
        // sleep lets the app's threads react, idle runs what they posted, and no activity may have
        // started.
        Bus.getInstance().post(new SipCoreRegResult(true));
        Thread.sleep(500);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ringbackPlaysOnTheFirstCallAfterInstall() throws Exception {
        // CallSupport's media info provider fails for a missing or empty file, so the ringback
        // plays only if the app writes the file again before playing it.
        new File(RingbackMediaPlayer.RINGBACK_STRING + "/ringback0.mp3").delete();
        AcDialer2 dialer = callPeer();
        assertTrue(((RingbackMediaPlayer) get(dialer, "ringbackPlayer")).player.isPlaying());
    }

    /** The phone-state broadcasts of a call leave no listener that would end a call once the screen is gone. */
    @Test
    public void closedCallScreenLeavesNoPhoneListener() throws Exception {
        AcDialer2 dialer = callPeer();
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
        Map<?, ?> listeners = (Map<?, ?>) get(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
                "phoneStateRegistrations");
        // Two broadcasts must still leave a single registration, and the same map, held by
        // reference, must be empty once the dialer finishes.
        assertEquals(1, listeners.size());
        dialer.finish();
        assertTrue(listeners.isEmpty());
    }

    /** A screen paused and resumed in a call leaves no timer ticking once it is closed. */
    @Test
    public void resumedCallScreenLeavesNoTimerTicking() throws Exception {
        AcDialer2 dialer = callPeer();
        // The runnable is taken before the pause and resume, so the check after finish looks for
        // that same callback.
        Runnable tick = (Runnable) get(dialer, "updateTimer");
        activities.get(activities.size() - 1).pause().resume();
        dialer.finish();
        assertFalse(((Handler) get(dialer, "handler")).hasCallbacks(tick));
    }

    /** The call's notification brings the ringing screen back: one ringtone rings, and answering stops it. */
    @Test
    public void ringingScreenBroughtBackRingsOnceAndStops() throws Exception {
        peerCard();
        peer.call("callStart", new JSONObject().put("userId", me));
        AcDialer2 dialer = openStarted();
        RingtoneMediaPLayer ringtone = (RingtoneMediaPLayer) get(dialer, "ringtonePlayer");
        // The player of the first ringing; after the screen is brought back by a copy of its
        // intent, answering must leave this one stopped.
        android.media.MediaPlayer first = ringtone.player;
        activities.get(activities.size() - 1).newIntent(new Intent(dialer.getIntent()));
        idle();
        assertTrue(ringtone.player.isPlaying());
        dialer.findViewById(R.id.acceptButton).performClick();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
    }

    /** Ringback silenced by the power key plays again when the call's notification brings the screen back. */
    @Test
    public void ringbackPlaysAgainWhenTheScreenComesBack() throws Exception {
        AcDialer2 dialer = callPeer();
        RingbackMediaPlayer ringback = (RingbackMediaPlayer) get(dialer, "ringbackPlayer");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ringback.player.isPlaying());
        // No idle after newIntent: the ringback must already be playing once the intent is
        // delivered.
        activities.get(activities.size() - 1).newIntent(new Intent(dialer.getIntent()));
        assertTrue(ringback.player.isPlaying());
    }
}
