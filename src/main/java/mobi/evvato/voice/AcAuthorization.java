/*
 * Activity that steps a user through authorization pages in a pager that cannot be swiped.
 * showProgress shows a dialog and starts a 25-second timeout. Bus events (AuthStepResponse and
 * OtpReceiveEvent), subscribed between onResume and onPause, dismiss the dialog, cancel the
 * timeout and move the pager according to the step name. A "success" step waits 2 seconds, then
 * opens AcDrawer if the is_auth preference is set and finishes the activity.
 */
package mobi.evvato.voice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.linphone.R;

import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.voice.adapters.AuthorizationAdapter;
import mobi.evvato.voice.events.AuthStepResponse;
import mobi.evvato.voice.events.OtpReceiveEvent;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.NonSwippingViewPager;

public class AcAuthorization extends BaseActivity implements Bus.Subscriber {

    /**
     * Built around the pager, and every step handler writes its error text, info text, proc id and
     * OTP through it.
     */
    private AuthorizationAdapter adapter;
    private NonSwippingViewPager vpAuthorization;
    private ProgressDialog progress;
    private String phone;
    /**
     * Set on the first "success" step, so the delayed switch to AcDrawer is posted only once per
     * activity instance.
     */
    private boolean isStarted;
    /**
     * Holds the Timer from the most recent sheduleTimer call, and stopTimer cancels this one.
     */
    protected Timer timer;
    private TimerTask timerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared again in onDestroy.
        App.getInstance().setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        vpAuthorization = findViewById(R.bool.show_tutorials_instead_of_app);
        // Swiping is off, so pages change only through the setCurrentItem calls in onEvent.
        vpAuthorization.setPagingEnabled(false);
        adapter = new AuthorizationAdapter(this, vpAuthorization);
        vpAuthorization.setAdapter(adapter);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(2131230999));
        // Because the dialog cannot be cancelled, it stays up until hidePreloader dismisses it,
        // either from an event or from the timeout.
        progress.setCancelable(false);
    }

    /**
     * Posts to the UI thread because the timeout task calls it from the Timer thread, and
     * dismisses only a dialog that is showing.
     */
    private void hidePreloader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page 1 is the page the ivr, success and confirm steps switch to; any focused view there
        // loses focus on resume.
        if (vpAuthorization.getCurrentItem() == 1) {
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
        }
        // Both subscriptions are dropped in onPause, so each resume registers them again.
        Bus.getInstance().register(this, OtpReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, AuthStepResponse.class.getSimpleName());
        // An already authorized user is sent away from this screen immediately.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_auth", false)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        App.getInstance().setCurrentActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    /**
     * The timeout starts before the dialog shows, so a response that never comes still clears the
     * dialog after 25000 ms.
     */
    public void showProgress() {
        sheduleTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!progress.isShowing()) {
                    progress.show();
                }
            }
        });
    }

    /**
     * Creates a fresh Timer on each call; if no event stops it within 25000 ms, the task hides the
     * dialog and shows the generic error string on the UI thread.
     */
    private synchronized void sheduleTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                hidePreloader();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setError(getString(2131230994));
                    }
                });
            }
        };

        timer.schedule(timerTask, 25000);
    }

    public synchronized void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so sheduleTimer creates a new one each
            // time; an event on another thread waits until that one is scheduled.
            timer.cancel();
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Every event of either type first dismisses the dialog and cancels the timeout. Step names
     * are compared ignoring case, and an unrecognized step changes nothing on screen.
     */
    @Override
    public void onEvent(Bus.Event evt) {
        hidePreloader();
        stopTimer();

        if (evt instanceof AuthStepResponse) {
            final AuthStepResponse event = (AuthStepResponse) evt;
            App.log("AuthStepResponse received! Step=" + event.getStep() + " Error=" + event.getError());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("otp".equalsIgnoreCase(event.getStep())) {
                        adapter.setProcId(event.getProcId());
                        // The otp step uses page 2, and the phone step below uses page 0.
                        vpAuthorization.setCurrentItem(2, true);
                        if (!Tool.isEmptyString(event.getError())) {
                            // The error field holds a string resource name; getIdentifier returns
                            // 0 when there is no such resource, and that case falls back to the
                            // generic error text.
                            int idError = getResources().getIdentifier(event.getError(), "string", getPackageName());
                            if (idError == 0) {
                                adapter.setError(getString(2131230994));
                            } else {
                                adapter.setError(getString(idError));
                            }
                        }
                    } else if ("phone".equalsIgnoreCase(event.getStep())) {
                        adapter.setProcId(event.getProcId());
                        vpAuthorization.setCurrentItem(0, true);
                        if (!Tool.isEmptyString(event.getError())) {
                            int idError = getResources().getIdentifier(event.getError(), "string", getPackageName());
                            if (idError == 0) {
                                adapter.setError(getString(2131230994));
                            } else {
                                adapter.setError(getString(idError));
                            }
                        }
                    } else if ("ivr".equalsIgnoreCase(event.getStep())) {
                        vpAuthorization.setCurrentItem(1, true);
                        // When Tool.isEmptyString reports the phone empty, an empty string is
                        // substituted in the formatted text.
                        adapter.setInfo(String.format(getString(2131230887), Tool.isEmptyString(phone) ? "" : phone), null, true);
                        if (Tool.isOpenKeyboard(AcAuthorization.this)) {
                            Tool.hideSoftKeyboard(AcAuthorization.this);
                        }
                    } else if ("success".equalsIgnoreCase(event.getStep())) {
                        adapter.setInfo(getString(2131230886), null);
                        vpAuthorization.setCurrentItem(1, true);

                        if (!isStarted) { // prevents scheduling the transition more than once
                            isStarted = true;
                            Handler handler = new Handler(Looper.getMainLooper());
                            // After 2000 ms, AcDrawer opens only if is_auth is true by then; the
                            // activity finishes either way.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (PreferenceManager.getDefaultSharedPreferences(AcAuthorization.this).getBoolean("is_auth", false)) {
                                        Intent intent = new Intent(AcAuthorization.this, AcDrawer.class);
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                            }, 2000);
                        }

                    } else if ("confirm".equalsIgnoreCase(event.getStep())) {
                        vpAuthorization.setCurrentItem(1, true);
                        adapter.setProcId(event.getProcId());
                        // A null device name is shown as an empty string.
                        adapter.setInfo(String.format(getString(2131230885), event.getDevName() == null ? "" : event.getDevName()), getString(2131230901), true);
                        if (Tool.isOpenKeyboard(AcAuthorization.this)) {
                            Tool.hideSoftKeyboard(AcAuthorization.this);
                        }
                    }

                }
            });

        }


        // The OTP is applied only while page 2, the OTP page, is showing.
        if (evt instanceof OtpReceiveEvent && vpAuthorization.getCurrentItem() == 2) {
            adapter.setOtp(((OtpReceiveEvent) evt).getOtp());
        }
    }

}
