package mobi.evvato.voice;

import android.content.Intent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.sip.SipEventStateMachine;
import mobi.evvato.voice.sip.SipStatisticV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        card.callWith(support, "+15550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        Contact c = support.getContacts().get(support.getContacts().size() - 1);
        assertEquals("phone", c.getType());
        assertEquals("380000000000", c.getValue());
    }

    @Test
    public void callStartsWithTheMicMutedAsShown() throws Exception {
        AcDialer2 dialer = callPeer();
        ImageView mic = dialer.findViewById(R.id.muteMicButton);
        assertEquals(R.drawable.mic_disabled_button_selector, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertTrue((Boolean) engine("micMuted"));
        mic.performClick();
        assertEquals(R.drawable.mic_enabled_button_selector, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertFalse((Boolean) engine("micMuted"));
    }

    @Test
    public void pausedScreenStillSendsCallStatistics() throws Exception {
        AcContactInfo card = peerCard();
        SipEventStateMachine.sipStatisticV2 = new SipStatisticV2(app);
        final JSONObject[] sent = new JSONObject[1];
        Bus.getInstance().register(e -> sent[0] = ((mobi.evvato.voice.events.sip.SipSendStatisticRequest) e).getModel(),
                "SipSendStatisticRequest");
        cardCtl.pause();
        card.showSipFeedbackDialog();
        assertEquals("Comment: -", sent[0].getString("field17"));
    }

    @Test
    public void ringbackPlaysOnTheFirstCallAfterInstall() throws Exception {
        new File(RingbackMediaPlayer.RINGBACK_STRING + "/ringback0.mp3").delete();
        AcDialer2 dialer = callPeer();
        assertTrue(((RingbackMediaPlayer) get(dialer, "ringbackMediaPlayerr")).player.isPlaying());
    }
}
