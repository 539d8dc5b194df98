/*
 * Shows the user's phone number and a QR image of it loaded from a chart URL, and lets the user
 * scan another code with ZXing's CaptureActivity. A scan result other than the user's own number
 * is posted on the bus as SendQRRequest. For most results a progress dialog appears, guarded by a
 * 15-second timer that hides it and shows a timeout toast. A FormReceiveEvent received while
 * resumed hides the dialog and cancels the timer, and, when the form's model has forceOpen true,
 * opens AcChat for the returned chat id.
 */
package mobi.evvato.voice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.voice.events.FormReceiveEvent;
import mobi.evvato.voice.events.SendQRRequest;
import mobi.evvato.voice.tool.Tool;

public class AcQrCode extends BaseActivity implements Bus.Subscriber {
    private String phone;
    private ProgressDialog pd;
    /**
     * Touch-down point, kept for the swipe test in onTouchEvent.
     */
    private float lastX;
    private float lastY;
    private View.OnClickListener listener;

    /**
     * One timer per wait; sheduleTimer replaces it each time the progress dialog is shown.
     */
    protected Timer timer;
    private TimerTask timerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The slide transition is set before super.onCreate, matching the one used when leaving.
        overridePendingTransition(R.anim.slide_out_right_to_left, R.anim.slide_in_top_to_bottom);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_outgoing);

        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                App.sendEvent("OnClick", v.getId());

                if (v.getId() == R.id.bScan) {
                    Intent intentScan = new Intent(AcQrCode.this, CaptureActivity.class);
                    intentScan.setAction("com.google.zxing.client.android.SCAN");
                    intentScan.addCategory(Intent.CATEGORY_DEFAULT);

                    intentScan.putExtra("SCAN_FORMATS", "QR_CODE_MODE");

                    // The scan frame is 300 dp square, converted to pixels for this device.
                    intentScan.putExtra("SCAN_WIDTH", (int) Tool.convertDpToPixel(300, AcQrCode.this));
                    intentScan.putExtra("SCAN_HEIGHT", (int) Tool.convertDpToPixel(300, AcQrCode.this));
                    intentScan.putExtra("locale", PreferenceManager.getDefaultSharedPreferences(AcQrCode.this).getString("locale", Locale.getDefault().getLanguage()));

                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(intentScan, 1);
                } else if (v.getId() == R.id.bBack) {
                    onBackPressed();
                }
            }
        };
        findViewById(R.id.bScan).setOnClickListener(listener);
        findViewById(R.id.bBack).setOnClickListener(listener);
        ImageView ivQr = (ImageView) findViewById(R.id.qrCode);

        // The number is shown on screen, encoded into the QR image, and compared with scan results
        // to reject the user's own code.
        phone = getIntent().getStringExtra("phone_number");
        ((TextView) findViewById(R.id.tvOutgoingCall)).setText(phone);
        String urlQr = null;

        try {
            // A 400x400 image from the chart service at the "qr_url" setting (preferences "server");
            // "L|0" is sent URL-encoded as "L%7C0". The phone is encoded with the platform default charset.
            urlQr = String.format("%s?cht=qr&chs=%sx%s&chl=%s&chld=%s", getSharedPreferences("server", MODE_PRIVATE).getString("qr_url", getString(R.string.default_qr_url)),
                    400, 400, URLEncoder.encode(phone), URLEncoder.encode("L|0", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            App.track(e);
        }
        // urlQr stays null if the encoding step throws, and then no image is requested.
        if (!Tool.isEmptyString(urlQr)) {
            Tool.loadImage(this, urlQr, null, ivQr, 0, 0);
        }

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.wait));
        // The dialog cannot be cancelled by the user; only hidePreloader closes it, triggered by a
        // form event or the timeout.
        pd.setCancelable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        }

        if (MotionEvent.ACTION_UP == event.getAction()) {
            float x = event.getX();
            float y = event.getY();

            // A swipe to the right closes the screen. Example: down at (100,500) and up at
            // (350,540) give dx 250 > 200 and dy 40 < 100, so it goes back. Leftward or mostly
            // vertical moves are ignored.
            if (x - lastX > 200 && Math.abs(lastY - y) < 100)
                onBackPressed();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_out_right_to_left, R.anim.slide_in_top_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the scan request with a successful, non-null SCAN_RESULT.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getStringExtra("SCAN_RESULT") != null) {
            String result = data.getStringExtra("SCAN_RESULT");
            // Scanning one's own number is refused with a toast and nothing is posted.
            if (result.equals(phone)) {
                Toast.makeText(this, getString(R.string.scan_error), Toast.LENGTH_LONG).show();
                return;
            }

            App.log("scan result: " + result);
            // Results starting with "promin" or "lp" are posted without the progress dialog or the
            // timeout.
            if (!result.startsWith("promin") && !result.startsWith("lp"))
                showPreloader();
            Bus.getInstance().post(new SendQRRequest(result));
        }
        // The stored locale is reapplied to the resources after every return from the scanner,
        // including cancelled scans.
        getResources().getConfiguration().locale = new Locale(PreferenceManager.getDefaultSharedPreferences(this).getString("locale", Locale.getDefault().getLanguage()));
        getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only FormReceiveEvent is delivered, and only while this screen is resumed.
        Bus.getInstance().register(this, FormReceiveEvent.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();

        Bus.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling on destroy keeps a pending timeout from toasting after the screen is gone.
        stopTimer();
        super.onDestroy();
    }

    private void showPreloader() {
        sheduleTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null && !pd.isShowing())
                    pd.show();
            }
        });
    }

    private void hidePreloader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
            }
        });
    }

    /**
     * Any earlier timer is cancelled first so only one timeout is pending; a cancelled Timer
     * cannot be reused, so a new one is created.
     */
    private void sheduleTimer() {
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePreloader();
                        Toast.makeText(AcQrCode.this, getString(R.string.time_out_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // Fires once after 15000 ms, that is 15 seconds.
        timer.schedule(timerTask, 15000);
    }

    public void stopTimer() {
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof FormReceiveEvent) {
            onFormReceive((FormReceiveEvent) evt);
        }
    }

    private void onFormReceive(FormReceiveEvent evt) {
        hidePreloader();
        stopTimer();
        // The chat opens only when forceOpen is present and true; otherwise the dialog and timer
        // are just cleared.
        if (evt.getFm().getModel().has("forceOpen") && evt.getFm().getModel().optBoolean("forceOpen")) {
            Intent intent = new Intent(AcQrCode.this, AcChat.class);
            // The current extras, such as phone_number, are carried over into the chat intent.
            intent.putExtras(getIntent());
            intent.putExtra("extra_chat_id", evt.getFm().getChatId());
            // An add-contact form with a name passes user_name. Otherwise a chat id like "user+42"
            // passes user_id "42".
            if ("offer.addCtByUserId.sender".equals(evt.getFm().getFormClass()) && evt.getAddUserName() != null)
                intent.putExtra("user_name", evt.getAddUserName());
            else if (evt.getFm().getChatId().startsWith("user+"))
                intent.putExtra("user_id", evt.getFm().getChatId().replace("user+", ""));

            startActivity(intent);
            // Finishing here means back from the chat does not return to this screen.
            finish();
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_left_to_right);
        }
    }
}
