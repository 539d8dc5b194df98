/*
 * Start screen that routes the user. On every start it stores load_page as 1. It then shows the
 * license text if App.checkEula() fails, opens AcDrawer if "is_auth" is set, or otherwise starts
 * registration by posting events on the bus. Agreeing to the license stores eula_accepted and
 * continues with the same routing; disagreeing closes the screen.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Locale;

import mobi.evvato.voice.events.OnRegEvent;
import mobi.evvato.voice.events.SendLocaleRequest;

public class AcPreloader extends BaseActivity {

    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_inactive_row);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs in onStart, so each return to this screen repeats the routing.
        pref.edit().putInt("load_page", 1).apply();

        if (!App.checkEula())
            showEula();
        else if (pref.getBoolean("is_auth", false))
            doNext();
        else
            startReg();
    }

    public void showEula() {
        String message = "";
        try {
            // The whole raw resource is read into a buffer sized by in.available() and decoded
            // with the platform default charset.
            InputStream in = getResources().openRawResource(R.raw.linphonerc_default);
            byte[] b = new byte[in.available()];
            in.read(b);
            message = new String(b);
            in.close();
        } catch (Exception e) {
            App.track(e);
            // On a read failure the activity finishes, and message stays "".
            finish();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        App.sendEvent("OnClick", "BUTTON_POSITIVE");
                        pref.edit().putBoolean("eula_accepted", true).apply();
                        if (pref.getBoolean("is_auth", false))
                            doNext();
                        else
                            startReg();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    // Disagreeing closes the screen without storing anything, so the license is
                    // asked again on the next start.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.sendEvent("OnClick", "BUTTON_POSITIVE");
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Starts App's dispatcher, then posts the stored locale (the device language when unset) and
     * the registration event; this screen does not navigate by itself here.
     */
    private void startReg() {
        App.startDispatcher();
        Bus.getInstance().post(new SendLocaleRequest(pref.getString("locale", Locale.getDefault().getLanguage())));
        Bus.getInstance().post(new OnRegEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finishing after starting AcDrawer keeps this screen out of the back stack; the slide
     * animation is set after the switch.
     */
    private void doNext() {
        App.startDispatcher();
        Intent i = new Intent(this, AcDrawer.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_left_to_right);
    }


}
