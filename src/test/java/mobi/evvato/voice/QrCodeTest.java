/*
 * Exercises the QR code screen: it decodes the code the screen draws and runs scans through the
 * zxing capture activity, which here reads a PNG frame from external storage. qrPng builds those
 * frames, and scan writes one before tapping Scan, then hands the scanner's result back to the
 * screen. The tests check what each kind of scan result leads to: a chat, a warning, or nothing.
 * count registers a bus listener so a test can check that no scan request was sent.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AcQrCode: my code, the scanner (its stand-in reads <external storage>/scan.png) and the chat a scan opens. */
public class QrCodeTest extends AppTestBase {

    /**
     * Includes the plus, as the profile menu passes it.
     */
    static final String ME = "+380501112233";

    /**
     * Encodes the text into a 400 by 400 zxing matrix, paints each module black or white pixel by
     * pixel, and returns the bitmap as a PNG.
     */
    static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private AcQrCode qr() {
        return open(AcQrCode.class, new Intent(app, AcQrCode.class).putExtra("phone_number", ME)).get();
    }

    /** Taps Scan; the scanner's camera sees a code with this text (or nothing) and answers. */
    private void scan(AcQrCode a, String text) throws Exception {
        // The frame must be in place before Scan is tapped, since the scanner reads it when it
        // opens. Null text writes an empty file, a frame with no code in it.
        File frame = new File(Environment.getExternalStorageDirectory(), "scan.png");
        // Creates the storage directory in case it does not exist yet.
        frame.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(frame)) {
            f.write(text == null ? new byte[0] : qrPng(text));
        }
        a.findViewById(R.id.bScan).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", r.intent.getAction());
        // Opens the capture activity with the exact intent the screen started and feeds its result
        // code and intent back to the screen.
        Activity scanner = open(CaptureActivity.class, r.intent).get();
        shadowOf(a).receiveResult(r.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private AtomicInteger count(String event) {
        AtomicInteger n = new AtomicInteger();
        Bus.getInstance().register(evt -> n.incrementAndGet(), event);
        return n;
    }

    @Test
    public void showMyQrCodeDrawsMyNumber() throws Exception {
        AcQrCode a = qr();
        assertEquals(ME, ((TextView) a.findViewById(R.id.tvOutgoingCall)).getText().toString());
        ImageView iv = a.findViewById(R.id.qrCode);
        // The code bitmap is not ready at once, so the test waits until the image view holds a
        // bitmap drawable.
        waitFor("the code", () -> iv.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Reads the drawn pixels back through zxing; the decoded text must be exactly the number
        // passed in the intent.
        assertEquals(ME, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
    }

    @Test
    public void scanSomeonesCodeOpensTheirChat() throws Exception {
        // Another account is registered on the server so that the scanned number resolves to a
        // user id.
        String bob = server.client("b").register("+380671234567", "Bob");
        signIn(ME);
        AcQrCode a = qr();
        scan(a, "+380671234567");
        // A progress dialog shows while the number is looked up, and it is gone by the time the
        // chat opens.
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        waitFor("the chat", () -> a.isFinishing());
        AcChat chat = (AcChat) next(a);
        // The chat id is "user+" followed by the id the server gave the other account.
        assertEquals("user+" + bob, chat.getIntent().getStringExtra("extra_chat_id"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the name", () -> "Bob".equals(((TextView) chat.findViewById(R.id.tvChatTitle)).getText().toString()));
    }

    @Test
    public void scanningMyOwnNumberOnlyWarns() throws Exception {
        AtomicInteger sent = count("SendQRRequest");
        AcQrCode a = qr();
        // Scanning one's own number shows the scan error toast, sends no request and leaves the
        // screen open.
        scan(a, ME);
        assertEquals(a.getString(R.string.scan_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent.get());
        assertFalse(a.isFinishing());
    }

    @Test
    public void closeByBackButtonOrRightSwipe() {
        AcQrCode a = qr();
        a.findViewById(R.id.bBack).performClick();
        assertTrue(a.isFinishing());
        AcQrCode b = qr();
        // The touch moves 250 pixels right and 40 down between ACTION_DOWN and ACTION_UP, which
        // must count as a right swipe that closes the screen.
        b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 340, 0));
        assertTrue(b.isFinishing());
    }

    /** F12: the screen keeps BaseActivity's wallet gate and ignores a scan answer without a code. */
    @Test
    public void walletGateAnswerReachesBaseActivityAndEmptyScanIsIgnored() throws Exception {
        // Signed in but with the wallet sync flag false, so opening the screen starts the gate
        // activity for a result with request code 11001.
        pref().edit().putBoolean("is_auth", true).putBoolean("btc_sync_correctly", false).commit();
        AtomicInteger sent = count("SendQRRequest");
        AcQrCode a = qr();
        ShadowActivity.IntentForResult gate = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11001, gate.requestCode);
        a.findViewById(R.id.bScan).performClick();
        // An OK result with an empty intent carries no code; it must send no request and leave the
        // screen open.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(0, sent.get());
        assertFalse(a.isFinishing());
        // Cancelling the gate finishes the screen.
        shadowOf(a).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    /** F13: with no language chosen the scanner gets, and the screen keeps, the device's. */
    @Test
    public void scanKeepsTheDeviceLanguageWhenNoneIsChosen() throws Exception {
        AcQrCode a = qr();
        // A scan that finds no code must leave the screen's own locale unchanged.
        scan(a, null);
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        a.findViewById(R.id.bScan).performClick();
        // The next scan request must carry the device language as its locale extra.
        assertEquals("en", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("locale"));
    }
}
