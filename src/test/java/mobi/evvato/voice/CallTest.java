/*
 * Drives in-app calls end to end between this signed-in device and the peer played by the server
 * replacement's client. This side acts through taps, touches and key events on the card and on the
 * call screen. The peer acts through calls sent by its client, and what it receives is read back
 * as call-state packets through peerGets. The checks cover the screens that open, the call
 * notification, the ringback and ringtone players, the SIP engine's fields, statistics caught on
 * the Bus and the busy state kept by SipEventStateMachine.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;

import org.json.JSONObject;
import org.junit.Test;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.sip.SipSendStatisticRequest;
import mobi.evvato.voice.events.sip.SipUICallStatsEvent;
import mobi.evvato.voice.sip.SipEventStateMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In-app calls: the choice, placing, receiving, ending and controlling a call. */
public class CallTest extends CallSupport {

    /**
     * The id under which the call notification is looked up; it must be posted during a call and
     * removed once the call ends.
     */
    private static final int CALL_NOTIFICATION = 94658634;

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void callChoiceOffersGsmAndRemembersIt() throws Exception {
        peerCard();
        AlertDialog d = tapCall();
        // Cancelling closes the choice and starts no activity.
        d.findViewById(R.id.cancel_button_holder).performClick();
        assertFalse(d.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        d = tapCall();
        d.findViewById(R.id.sender_call_holder).performClick();
        // Ticking the checkbox before picking the GSM option and OK makes the choice remembered;
        // the dial intent carries the number the peer registered with.
        d.findViewById(R.id.call_type_checkbox).performClick();
        d.findViewById(R.id.common_call_holder).performClick();
        d.findViewById(R.id.ok_button_holder).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550102", dial.getDataString());

        // With the choice remembered, tapping call again dials straight away without a new dialog,
        // so the count of shown dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        cardCtl.get().findViewById(R.id.ivCall).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void placeOutgoingAppCall() throws Exception {
        AcDialer2 dialer = callPeer();
        assertEquals("mobi.evvato.start.outcoming.call", dialer.getIntent().getAction());
        assertNotNull(shadowOf(notifications()).getNotification(CALL_NOTIFICATION));
        assertEquals(me, peerGets("ring").getString("userId"));
        RingbackMediaPlayer ringback = (RingbackMediaPlayer) get(dialer, "ringbackPlayer");
        assertTrue(ringback.player.isPlaying());

        peer.call("callAccepted", new JSONObject().put("userId", me));
        waitFor("the connected call", () -> dialer.findViewById(R.id.time_tv).getVisibility() == View.VISIBLE);
        assertFalse(ringback.player.isPlaying());
        // Each round runs the main looper 200 ms further; the timer must read 0:01 to 0:09, so at
        // least one second has been counted.
        waitFor("the timer", () -> {
            pass(200);
            return ((TextView) dialer.findViewById(R.id.timer_tv)).getText().toString().matches("0:0[1-9]");
        });
    }

    @Test
    public void incomingCallShowsScreenAndAcceptAnswers() throws Exception {
        peerCard();
        peer.call("callStart", new JSONObject().put("userId", me));
        AcDialer2 dialer = openStarted();
        assertEquals("mobi.evvato.start.incoming.call", dialer.getIntent().getAction());
        assertNotNull(shadowOf(notifications()).getNotification(CALL_NOTIFICATION));
        // The ringtone must be playing before the call is answered.
        assertTrue(((RingtoneMediaPLayer) get(dialer, "ringtonePlayer")).player.isPlaying());

        dialer.findViewById(R.id.acceptButton).performClick();
        // Accepting sends "run" to the peer, and the remote invite must then succeed before the
        // timer view shows the call as connected.
        assertEquals(me, peerGets("run").getString("userId"));
        assertTrue(LinphoneCoreFactory.remoteInvite());
        waitFor("the connected call", () -> dialer.findViewById(R.id.time_tv).getVisibility() == View.VISIBLE);
    }

    /** Who may call me: "contacts" answers a stranger as a busy line and still rings for a contact. */
    @Test
    public void contactsOnlyAnswersAStrangerBusyAndRingsAContact() throws Exception {
        peerCard();
        pref().edit().putString("accept_calls", "contacts").commit();
        peer.call("callStart", new JSONObject().put("userId", me));
        // With "contacts", a caller not in the contacts gets a busy close and no call screen
        // starts.
        assertEquals("busy", peerGets("close").getString("code"));
        assertNull(shadowOf(app).getNextStartedActivity());

        cardCtl.get().findViewById(R.id.btAddContact).performClick();
        // Waits until the lookup with true as its second argument finds the peer; after that, the
        // same call rings.
        waitFor("the peer in my contacts", () -> DbHelper.getInstance().findChatUserById(peerId, true, 103) != null);
        peer.call("callStart", new JSONObject().put("userId", me));
        assertEquals("mobi.evvato.start.incoming.call", openStarted().getIntent().getAction());
    }

    @Test
    public void declineAnswersThroughCallStopAndDragAccepts() throws Exception {
        peerCard();
        peer.call("callStart", new JSONObject().put("userId", me));
        AcDialer2 dialer = openStarted();
        dialer.findViewById(R.id.denyButton).performClick();
        // Declining sends "manual" to the peer, closes the screen and clears the busy state.
        assertEquals("manual", peerGets("close").getString("code"));
        assertTrue(dialer.isFinishing());
        assertFalse(SipEventStateMachine.IS_USER_BUSY());

        peer.call("callStart", new JSONObject().put("userId", me));
        AcDialer2 again = openStarted();
        View grey = again.findViewById(R.id.asd_grey_button);
        int[] at = new int[2];
        grey.getLocationOnScreen(at);
        // The centre of the grey button in screen coordinates; the drag ends five pixels short of
        // the display's right edge.
        float x = at[0] + grey.getWidth() / 2f, y = at[1] + grey.getHeight() / 2f;
        float right = again.getResources().getDisplayMetrics().widthPixels - 5;
        // Down, move and up are sent with event times 0, 10 and 20 ms, and 100 ms of looper time
        // pass before the up; the drag must answer the call as the accept button does, with "run".
        grey.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grey.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, right, y, 0));
        pass(100);
        grey.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, right, y, 0));
        assertEquals(me, peerGets("run").getString("userId"));
    }

    @Test
    public void hangUpEndsTheCallAndTheRatingSendsStatistics() throws Exception {
        AcDialer2 dialer = connectedCall();
        final JSONObject[] sent = new JSONObject[1];
        // Registered before the hang-up, so the statistic that the rating sends later is caught.
        Bus.getInstance().register(e -> sent[0] = ((SipSendStatisticRequest) e).getModel(), "SipSendStatisticRequest");
        dialer.findViewById(R.id.denyCallButton).performClick();
        assertEquals("manual", peerGets("close").getString("code"));
        back(dialer);
        assertFalse(SipEventStateMachine.IS_USER_BUSY());
        assertNull(shadowOf(notifications()).getNotification(CALL_NOTIFICATION));

        // The rating appears later, so each round passes 100 ms until the latest dialog holds the
        // rating bar.
        waitFor("the rating", () -> {
            pass(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1) != null;
        });
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar1)).setRating(4);
        ((EditText) rating.findViewById(R.id.sip_rating_comment)).setText("clear");
        rating.findViewById(R.id.sip_rating_call_ok).performClick();
        idle();
        // The model carries the chosen stars, the typed comment and "out", since this device
        // placed the call.
        assertEquals("QualityReal: 4", sent[0].getString("field16"));
        assertEquals("Comment: clear", sent[0].getString("field17"));
        assertEquals("Call-Direction: out", sent[0].getString("field11"));
    }

    @Test
    public void remoteHangUpAndRemoteBusyEndTheScreen() throws Exception {
        AcDialer2 dialer = connectedCall();
        assertTrue(LinphoneCoreFactory.remoteHangUp());
        back(dialer);
        assertFalse(SipEventStateMachine.IS_USER_BUSY());
        // Waits for the ended call's SIP threads before the second call starts.
        sipStopped();

        AcDialer2 second = callPeer();
        peerGets("ring");
        // The peer answers the ringing call as busy; the screen must close and a toast with the
        // user_busy text must appear.
        peer.call("callStop", new JSONObject().put("userId", me).put("code", "busy"));
        back(second);
        waitFor("the busy toast", () -> app.getString(R.string.user_busy).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SipEventStateMachine.IS_USER_BUSY());
    }

    @Test
    public void callControlsReachTheEngine() throws Exception {
        AcDialer2 dialer = connectedCall();
        dialer.findViewById(R.id.speakerButton).performClick();
        assertTrue((Boolean) engine("speakerEnabled"));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        ((SeekBar) dialer.findViewById(R.id.volume_level)).setProgress(75);
        // Progress 75 gives a playback gain of 3.0; the volume-up key then moves the progress to
        // 85 and the gain to 4.2.
        assertEquals(3.0f, (Float) engine("playbackGain"), 0.01f);
        dialer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(85, ((SeekBar) dialer.findViewById(R.id.volume_level)).getProgress());
        assertEquals(4.2f, (Float) engine("playbackGain"), 0.01f);

        dialer.findViewById(R.id.rec_btn).performClick();
        // Recording must be set on the engine's current call, reached through three reflective
        // reads.
        assertTrue((Boolean) get(get(get(LinphoneCoreFactory.instance(), "core"), "currentCall"), "recording"));

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        dialer.dispatchKeyEvent(down);
        // A repeat of the same key with the long-press flag, 500 ms after the down, must hang up
        // the call.
        dialer.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
        assertEquals("manual", peerGets("close").getString("code"));
    }

    @Test
    public void callScreenShowsQualityAndEndsWithoutBandwidth() throws Exception {
        AcDialer2 dialer = connectedCall();
        // With a third value of 30, the screen must show the best-connection label.
        Bus.getInstance().post(new SipUICallStatsEvent(4.5f, 4.5f, 30f, 0f));
        idle();
        assertEquals(app.getString(R.string.asd_connection_status_best),
                ((TextView) dialer.findViewById(R.id.asd_connection_status_tv)).getText().toString());

        // With a third value of 0, the call must end once the main looper has passed a little over
        // five seconds, and the peer must get "manual".
        Bus.getInstance().post(new SipUICallStatsEvent(4.5f, 4.5f, 0f, 0f));
        pass(5100);
        assertTrue(dialer.isFinishing());
        assertEquals("manual", peerGets("close").getString("code"));
    }

    @Test
    public void networkLossEndsTheCallAndRegainRegisters() throws Exception {
        // The rating that the last test's call end schedules 1.5 s later may still come.
        Thread.sleep(1600);
        // A baseline count of rating dialogs, so the final check looks for exactly one more.
        long ratings = ratings();
        AcDialer2 dialer = callPeer();
        peerGets("ring");
        final int[] registered = new int[1];
        Bus.getInstance().register(e -> registered[0]++, "SipCoreRegResult");
        // A connectivity change while the call rings must make the engine register again, which
        // the SipCoreRegResult subscriber counts.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor("registration again", () -> registered[0] > 0);

        peer.call("callAccepted", new JSONObject().put("userId", me));
        waitFor("the connected call", () -> dialer.findViewById(R.id.time_tv).getVisibility() == View.VISIBLE);
        // Losing the network during the connected call must end it.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        back(dialer);
        assertFalse(SipEventStateMachine.IS_USER_BUSY());
        // Real time and looper time for the rating that the end of this call schedules.
        Thread.sleep(2000);
        pass(1000);
        assertEquals(ratings + 1, ratings());
    }

    private static long ratings() {
        // Counts every shown dialog that holds a rating bar.
        return ShadowDialog.getShownDialogs().stream().filter(r -> r.findViewById(R.id.ratingBar1) != null).count();
    }

    @Test
    public void busyLineTurnsAwayASecondCaller() throws Exception {
        connectedCall();
        ServerReplacement.Client third = server.client("third-device");
        third.register("+15550103", "Carol");
        third.call("callStart", new JSONObject().put("userId", me));
        // The third caller's packets, read as text, must hold a busy code while this device is
        // busy with the connected call.
        waitFor("busy at the second caller", () -> third.packets().toString().contains("\"code\":\"busy\""));
        assertTrue(SipEventStateMachine.IS_USER_BUSY());

        AlertDialog d = tapCall();
        d.findViewById(R.id.sender_call_holder).performClick();
        d.findViewById(R.id.ok_button_holder).performClick();
        // Placing another call from the card during the call must give the line_busy toast instead
        // of a call screen.
        waitFor("the busy-line toast", () -> app.getString(R.string.line_busy).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serviceTearDownStopsTheCall() throws Exception {
        AcDialer2 dialer = connectedCall();
        // The predicate destroys the dispatcher service and also removes it from services, so
        // tearDown does not destroy it a second time.
        services.removeIf(c -> {
            if (c.get() instanceof SrvDispatcher)
                c.destroy();
            return c.get() instanceof SrvDispatcher;
        });
        assertEquals("manual", peerGets("close").getString("code"));
        // Destroying the dispatcher must end the call: the peer gets "manual", the state machine
        // instance is cleared, the notification goes and the screen finishes.
        assertNull(SipEventStateMachine.getInstance());
        assertNull(shadowOf(notifications()).getNotification(CALL_NOTIFICATION));
        assertTrue(dialer.isFinishing());
        assertFalse(SipEventStateMachine.IS_USER_BUSY());
    }
}
