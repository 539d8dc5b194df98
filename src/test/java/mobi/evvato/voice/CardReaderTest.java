/*
 * Tests reading a card through the audio-jack reader under Robolectric. Each screen is opened only
 * after a sticky headset-with-microphone broadcast, and bytes are fed to the reader through
 * MobileReaderRecorder.play, usually wrapped by frame(). The tests check three outcomes: the
 * SendFormRequest that ActionExecutor posts on the Bus, how CardScanWindow's listener ends along
 * with the text its dialog shows, and a reader driven directly with no status callback.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.gdseed.mobilereader.MobileReader;
import com.gdseed.mobilereader.MobileReaderRecorder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import mb.AudioNoisyListener;
import mb.ReaderTimeoutTask;
import mb.RecorderCallback;

import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.tool.ActionExecutor;
import mobi.evvato.voice.widgets.windows.CardScanWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A card swiped through the audio-jack reader from a form's "card" action. */
public class CardReaderTest extends AppTestBase {

    private BaseActivity screen() {
        // The broadcast is sticky, so a receiver registered later, when the screen opens, still
        // sees a plugged headset with a microphone.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        return open(AcEULA.class).get();
    }

    /**
     * Puts the track bytes at index 3 and adds a fixed header and trailer: a 30-character track
     * gives a 35-byte array with f[0]=2, f[1]=31, f[2]=0, the track at 3..32, f[33]=3 and f[34]=0.
     */
    private static byte[] frame(String track) {
        byte[] t = track.getBytes();
        byte[] f = new byte[t.length + 5];
        f[0] = 2;
        f[1] = (byte) (t.length + 1);
        System.arraycopy(t, 0, f, 3, t.length);
        f[t.length + 3] = 3;
        return f;
    }

    @Test
    public void swipeACardFromAFormAction() throws Exception {
        BaseActivity a = screen();
        final SendFormRequest[] sent = new SendFormRequest[1];
        // A one-element array lets the lambda keep the posted request for the later checks.
        Bus.getInstance().register(evt -> sent[0] = (SendFormRequest) evt, "SendFormRequest");
        ActionExecutor exec = new ActionExecutor(a);
        exec.setChatId("user+sender");
        HashMap<String, Object> params = new HashMap<>();
        params.put("class", ".payMobile.sender");
        // The "card" action with the ".payMobile.sender" class is what should open the reader and,
        // after a swipe, send the form with the track.
        exec.exec(new org.json.JSONObject(), "card", params);
        // The play call is retried until it returns true, so the framed swipe reaches the reader
        // only once it is listening.
        waitFor("the reader on", () -> MobileReaderRecorder.play(frame("%B4111111111111111^DOE/J^2512?")));
        waitFor("the track sent", () -> sent[0] != null);
        // The track arrives without the header and trailer bytes that frame() added.
        assertEquals("%B4111111111111111^DOE/J^2512?", sent[0].getModel().getString("track"));
    }

    /** Opens the scan window on a screen; end[0] takes "scan" or "cancel". */
    private android.app.Dialog scanWindow(final String[] end) {
        new CardScanWindow(screen(), new CardScanWindow.OnScanListener() {
            public void onScan(String track) { end[0] = "scan"; }
            public void onCancel() { end[0] = "cancel"; }
        }).show();
        // Robolectric's latest dialog is the window just shown, so callers can read its text.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBadSwipeCancelsAfterTheErrorAndUnpluggingShowsDisconnected() throws Exception {
        final String[] end = new String[1];
        android.app.Dialog d = scanWindow(end);
        // The noisy-audio broadcast stands for unplugging, and the window has to show its
        // disconnected text.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("disconnected", () -> text(d).contains("Ридер отключен"));
        // Plugging back in lets the reader listen again before the next swipe.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // Four bytes without frame()'s layout can't be read as a track, so the window shows its
        // error and ends with onCancel.
        waitFor("the reader on", () -> MobileReaderRecorder.play(new byte[]{1, 2, 3, 4}));
        waitFor("cancel", () -> end[0] != null);
        assertEquals("cancel", end[0]);
        assertTrue(text(d).contains("Ошибка распознавания"));
    }

    @Test
    public void aOneByteSwipeShowsTheErrorWhileTheDialogStaysOpenThenCancels() throws Exception {
        final String[] end = new String[1];
        android.app.Dialog d = scanWindow(end);
        waitFor("the reader on", () -> MobileReaderRecorder.play(new byte[]{2}));
        // The order matters: the error text comes first while the dialog is still showing and no
        // outcome has been recorded yet.
        waitFor("the error shown", () -> text(d).contains("Ошибка распознавания") && d.isShowing() && end[0] == null);
        // Only afterwards does the window cancel and close.
        waitFor("cancel", () -> "cancel".equals(end[0]) && !d.isShowing());
    }

    @Test
    public void aReaderWithoutAStatusCallbackReportsNothing() {
        MobileReader reader = new MobileReader(app);
        // No status callback is passed, so each step below runs with it null; the test passes if
        // none of them throws.
        reader.open(null, new RecorderCallback(reader), new AudioNoisyListener(reader), new ReaderTimeoutTask(reader));
        MobileReader.a(reader, true);
        new RecorderCallback(reader).call(MobileReaderRecorder.RecordStatus.BEGIN_RECEIVE);
        new ReaderTimeoutTask(reader).run();
        reader.close();
    }

    private static String text(android.app.Dialog d) {
        StringBuilder sb = new StringBuilder();
        // The text of every TextView in the dialog is joined depth-first with no separator, so
        // callers check it with contains().
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof TextView)
            sb.append(((TextView) v).getText());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
}
