/*
 * Runs the full-screen screen for a single SIP voice call, incoming or outgoing, and turns the
 * user's taps, drags and key presses into call events posted on the shared Bus. When no call is in
 * progress, onCreate opens AcPreloader and closes at once. Otherwise it takes a wake lock, creates
 * the audio players, sensors and three system receivers, builds the views in init, and lets
 * handleIntent choose the incoming or outgoing setup from the Intent action. From then on, Bus
 * events drive the screen: SipUICallStarted starts the timer, SipUICallStatsEvent updates the
 * quality label, and SipUIHideScreenEvent closes it. Call state lives in static flags that finish
 * resets, and callStop, callDecline, the timeouts and the hide event all end in finish, which
 * undoes the setup.
 */
package mobi.evvato.voice;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.GetUserInfoResponse;
import mobi.evvato.voice.events.sip.SenderCallSignalingEvent;
import mobi.evvato.voice.events.sip.SenderCallUIEvent;
import mobi.evvato.voice.events.sip.SipCoreHardwareEvent;
import mobi.evvato.voice.events.sip.SipCoreHardwareVolume;
import mobi.evvato.voice.events.sip.SipUICallStarted;
import mobi.evvato.voice.events.sip.SipUICallStatsEvent;
import mobi.evvato.voice.events.sip.SipUIHideScreenEvent;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.sip.NotificatorSip;
import mobi.evvato.voice.sip.SipEventStateMachine;
import mobi.evvato.voice.tool.Tool;

/**
 * Receives only the four Bus event names registered in busSubscribe, all through onEvent. It
 * unsubscribes in finish.
 */
public class AcDialer2 extends BaseActivity implements Bus.Subscriber {

    public static final String TAG = AcDialer2.class.getSimpleName();

    /**
     * Ninety seconds. initIncoming and initOutcoming read this when they post connectionTimeout,
     * so a change made by other code only affects screens set up afterwards.
     */
    public static int CON_TIMEOUT_MS = 90000;

    /**
     * Static and obtained from RingtoneMediaPLayer.getInstance in onCreate, so one player is
     * shared across activity instances. finish stops and destroys it.
     */
    private static RingtoneMediaPLayer ringtonePlayer;
    /**
     * Becomes true on the first SipUICallStarted or SipUICallStatsEvent and false in callStop and
     * finish. Because it is static, a recreated screen still knows the call is running.
     */
    private static boolean IS_CALL_STARTED;
    private static boolean IS_INCOMING;
    /**
     * These three toggle states are static so they survive recreation. onResume pushes them back
     * to the SIP core and the icons, and finish resets them to muted, speaker off and not
     * recording.
     */
    private static volatile boolean MIC_MUTED = true;
    private static volatile boolean REC_STARTED;
    private static volatile boolean SPEAKER_ENABLED;

    /**
     * Replaced in onCreate only when it is null or has been started and then stopped. A counter
     * still running therefore keeps the elapsed time when the screen is opened again. finish swaps
     * in a fresh one.
     */
    private static CustomTimerCounter timerCounter;

    private KeyguardManager keyguardManager;
    private WindowManager manager;
    private RelativeLayout root;
    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audio;
    private RingbackMediaPlayer ringbackPlayer;
    /**
     * Bound once in init from the inflated layout. The click listeners compare clicked views
     * against these fields by identity.
     */
    private ImageView ACCEPT_INCOMING_VIEW, DENY_INCOMING_VIEW, DENY_CALL_VIEW, MIC_VIEW, REC_VIEW, SPEAKER_VIEW;

    private TextView USER_NAME_VIEW, TIMER_TEXT_VIEW;
    private SeekBar VOLUME_LEVEL_SEEKBAR;
    private RelativeLayout AVATAR_BG;
    private SharedPreferences pref;

    private SensorManager mSensorManager;
    private Sensor proximitySensor, luxSensor;

    private Vibrator vibrator;

    private Bus bus = Bus.getInstance();
    /**
     * Created while the activity is constructed, so every runnable posted here (timeouts, timer
     * ticks, the shake restart) runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private UpdateTimerRunnable updateTimer;
    private ChatUser remCU;
    private CustomViewGroup customStatusBar;
    private SeekBar volumeSeekBar;
    /**
     * Starts at 0, so the first back press always lands outside the 3000 ms window and only shows
     * the toast.
     */
    long lastTimeAccess;

    private Animation shake;

    private ImageView greyIV;
    private ImageView redIV;
    private ImageView greenIV;
    /**
     * Offset between the grey button's position and the finger's raw coordinates, recorded on
     * ACTION_DOWN so the button keeps that offset while dragged instead of jumping under the
     * finger.
     */
    private float dX;
    private float dY;

    private Runnable connectionLostDetected = new Runnable() {
        public void run() {
            callStop();
        }
    };

    /**
     * Registered on the App instance in onCreate and unregistered in finish. When connectivity is
     * lost it silences any ringing and posts HIDE_SCREEN_NORMAL rather than closing the screen
     * itself.
     */
    private BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            App.log("SipHelper", "connectivity changed broadcast receiver");
            boolean isConnected, isWifi;
            isConnected = Tool.isOnline(context);
            isWifi = Tool.isWifi(context);
            if (!isConnected) {
                stopBeep();
                Bus.getInstance().post(new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_NORMAL, null));
            }
            App.log("SipHelper", "isConnected: " + isConnected + "; isWifi: " + isWifi);
        }
    };
    /**
     * The filter also delivers ACTION_SCREEN_ON, but only screen-off acts. Turning the screen off
     * silences an unanswered call without ending it, and after the call has started it does
     * nothing.
     */
    private BroadcastReceiver screenTurnedOffEvent = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (!IS_CALL_STARTED) {
                    stopBeep();
                }
            }

        }

    };
    private PhoneStateListener phoneListener;
    private BroadcastReceiver gsmStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A new PhoneStateListener replaces the last one on every PHONE_STATE broadcast; finish
            // removes it. When a regular phone call starts ringing, this call is stopped.
            if (phoneListener != null)
                tmgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            // Only the ringing state is handled. Idle and off-hook changes are logged and
            // otherwise ignored.
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    App.log("GSM STATE LISTENER stet: " + state + "incominfNumber: " + incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            callStop();
                            break;
                        default:
                            break;
                    }
                }

            };
            tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        }

    };

    /**
     * Posted 5 seconds after each stats event that reports no bandwidth. A later event with
     * bandwidth removes every pending copy at once, because removeCallbacks drops all posts of the
     * same runnable.
     */
    private Runnable disconnectionTimeout = new Runnable() {
        public void run() {
            App.log("lifecycle handling", "disconnectionTimeout");

            callStop();
        }
    };

    /**
     * Posted CON_TIMEOUT_MS after the incoming or outgoing setup and removed on SipUICallStarted.
     * The IS_CALL_STARTED check still lets the call survive when a stats event marked it started
     * first.
     */
    private Runnable connectionTimeout = new Runnable() {
        public void run() {
            App.log("lifecycle handling", "connectionTimeout");

            if (!IS_CALL_STARTED)
                callStop();
        }
    };

    /**
     * Handles the three in-call toggles. Recording is ignored until the call has started, and that
     * early return also skips the 20 ms click vibration.
     */
    private View.OnClickListener functionalButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == MIC_VIEW) {
                setMicMuted(!MIC_MUTED);
            } else if (v == SPEAKER_VIEW) {
                setSpeakerEnabled(!SPEAKER_ENABLED);
            } else if (v == REC_VIEW) {
                if (!IS_CALL_STARTED)
                    return;

                setRecStarted(!REC_STARTED);
            }
            // Reached for the mic and speaker toggles every time, and for recording only once the
            // call has started.
            vibrator.vibrate(20);
        }
    };

    /**
     * All three buttons first remove the status-bar overlay and stop ringing. Accept swaps the
     * incoming panel for the call controls. Deny-call closes with the DECLINED type through
     * callDecline. Deny-incoming closes with the MANUAL type through callStop.
     */
    private View.OnClickListener inCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeStatusBarlocker();
            stopBeep();
            if (v == ACCEPT_INCOMING_VIEW) {

                findViewById(R.id.asd_incoming_controls_ll).setVisibility(View.GONE);
                findViewById(R.id.asd_call_controls_ll).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.asd_incoming_tv)).setText(R.string.asd_status_call_connected);
                callAccepted();
                TIMER_TEXT_VIEW.setText(R.string.asd_status_call_connected);
                prepareFooter(false);

            } else if (v == DENY_CALL_VIEW) {
                callDecline();
            } else if (v == DENY_INCOMING_VIEW) {
                callStop();
            }
        }
    };

    /**
     * Posts a CLOSE signal with the MANUAL close type for the remote user, silences sounds, stops
     * the timer, clears the started flag and closes the screen. It relies on remCU and
     * timerCounter having been set by onCreate and handleIntent.
     */
    private void callStop() {
        SenderCallSignalingEvent evt = new SenderCallSignalingEvent(SenderCallSignalingEvent.SENDER_EVENT_TYPE_CLOSE,
                remCU.getUserId(), remCU.getSipLogin(), "");
        evt.setCloseType(SenderCallSignalingEvent.SENDER_CLOSE_TYPE_MANUAL);
        bus.post(evt);
        stopBeep();
        timerCounter.stopCounter();

        IS_CALL_STARTED = false;
        App.log("lifecycle handling finish", "callStop");
        finish();
    }

    /**
     * Only tells the signaling side that the call was accepted. IS_CALL_STARTED and the timer wait
     * until SipUICallStarted arrives on the Bus.
     */
    private void callAccepted() {
        SenderCallSignalingEvent evt = new SenderCallSignalingEvent(
                SenderCallSignalingEvent.SENDER_EVENT_TYPE_INTERNAL_ACCEPTED, remCU.getUserId(), remCU.getSipLogin(),
                "");
        bus.post(evt);

        stopBeep();
        prepareFooter(false);

    }

    /**
     * Like callStop but with the DECLINED close type. Stopping the timer and clearing
     * IS_CALL_STARTED are left to finish, which does both.
     */
    private void callDecline() {
        SenderCallSignalingEvent evt = new SenderCallSignalingEvent(SenderCallSignalingEvent.SENDER_EVENT_TYPE_CLOSE,
                remCU.getUserId(), remCU.getSipLogin(), "");
        evt.setCloseType(SenderCallSignalingEvent.SENDER_CLOSE_TYPE_DECLINED);
        bus.post(evt);
        stopBeep();
        App.log("lifecycle handling finish", "callDecline");
        finish();
    }

    /**
     * Stores the new state, then posts SipCoreHardwareEvent code 1 when unmuted or 0 when muted,
     * and swaps the icon. onResume calls it with the current value to resync both after
     * recreation.
     */
    private void setMicMuted(boolean value) {
        MIC_MUTED = value;
        if (!MIC_MUTED) {
            Bus.getInstance().post(new SipCoreHardwareEvent(1));
            MIC_VIEW.setImageResource(R.drawable.mic_enabled_button_selector);
        } else {
            Bus.getInstance().post(new SipCoreHardwareEvent(0));
            MIC_VIEW.setImageResource(R.drawable.mic_disabled_button_selector);
        }
    }

    /**
     * Switches the speakerphone directly on AudioManager and also posts code 5 (on) or 4 (off) to
     * the SIP core, so the two stay in step.
     */
    private void setSpeakerEnabled(boolean value) {
        SPEAKER_ENABLED = value;
        if (SPEAKER_ENABLED) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
            Bus.getInstance().post(new SipCoreHardwareEvent(5));
            SPEAKER_VIEW.setImageResource(R.drawable.speaker_enabled_button_selector);
        } else {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
            Bus.getInstance().post(new SipCoreHardwareEvent(4));
            SPEAKER_VIEW.setImageResource(org.linphone.R.mipmap.ic_launcher);
        }
    }

    /**
     * Posts code 3 when recording starts and 2 when it stops, then swaps the icon to match.
     */
    private void setRecStarted(boolean value) {
        REC_STARTED = value;
        if (!REC_STARTED) {
            Bus.getInstance().post(new SipCoreHardwareEvent(2));
            REC_VIEW.setImageResource(R.drawable.rec_disabled_button_selector);
        } else {
            Bus.getInstance().post(new SipCoreHardwareEvent(3));
            REC_VIEW.setImageResource(R.drawable.rec_enabled_button_selector);
        }
    }

    /**
     * The incoming layout shows its own header block and hides first_rl, and the outgoing layout
     * does the reverse. A null phone or description is shown as an empty string.
     */
    private void prepareHeader(boolean isIncoming, String name, String phone, String description) {

        findViewById(R.id.asd_incoming_header).setVisibility(isIncoming ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.first_rl).setVisibility(isIncoming ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.asd_avatar_bottom_container_ll).setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.asd_second_name_tv).setVisibility(isIncoming ? View.GONE : View.VISIBLE);

        USER_NAME_VIEW.setText(name);
        ((TextView) findViewById(R.id.asd_phone_tv)).setText(phone != null ? phone : "");

        ((TextView) findViewById(R.id.asd_status_tv)).setText(description != null ? description : "");

    }

    /**
     * Both branches show the status container and make the second name INVISIBLE, which keeps its
     * space in the layout, unlike GONE.
     */
    private void prepareFooter(boolean isIncoming) {

        if (isIncoming) {
            findViewById(R.id.asd_call_controls_ll).setVisibility(View.GONE);
            findViewById(R.id.asd_incoming_controls_ll).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.asd_incoming_tv)).setText(R.string.asd_status_call_connected);

        } else {
            findViewById(R.id.asd_call_controls_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.asd_incoming_controls_ll).setVisibility(View.GONE);

        }
        findViewById(R.id.asd_status_tv_container).setVisibility(View.VISIBLE);
        findViewById(R.id.asd_second_name_tv).setVisibility(View.INVISIBLE);

    }

    /**
     * Inflates the layout, binds the views and listeners, and restores the saved volume. It must
     * run before handleIntent, because the incoming and outgoing setups use the views bound here.
     */
    private void init() {

        setContentView(org.linphone.R.layout.assistant_remote_provisioning_login);

        root = (RelativeLayout) findViewById(R.id.remprov_root);

        ACCEPT_INCOMING_VIEW = (ImageView) root.findViewById(R.id.acceptButton);
        DENY_INCOMING_VIEW = (ImageView) root.findViewById(R.id.denyButton);
        DENY_CALL_VIEW = (ImageView) root.findViewById(R.id.denyCallButton);
        MIC_VIEW = (ImageView) root.findViewById(R.id.muteMicButton);
        REC_VIEW = (ImageView) root.findViewById(R.id.rec_btn);
        SPEAKER_VIEW = (ImageView) root.findViewById(R.id.speakerButton);
        AVATAR_BG = (RelativeLayout) root.findViewById(R.id.asd_avatar_bg_rl);

        ACCEPT_INCOMING_VIEW.setOnClickListener(inCallListener);
        DENY_INCOMING_VIEW.setOnClickListener(inCallListener);
        DENY_CALL_VIEW.setOnClickListener(inCallListener);

        MIC_VIEW.setOnClickListener(functionalButtonsListener);
        REC_VIEW.setOnClickListener(functionalButtonsListener);
        SPEAKER_VIEW.setOnClickListener(functionalButtonsListener);

        USER_NAME_VIEW = (TextView) root.findViewById(R.id.asd_first_name_tv);
        TIMER_TEXT_VIEW = (TextView) root.findViewById(R.id.timer_tv);

        VOLUME_LEVEL_SEEKBAR = (SeekBar) findViewById(R.id.volume_level);

        // The saved gain (default 50, written by finish) is applied before any listener is
        // attached, so this setProgress posts nothing. The SIP core instead gets the value once as
        // code 3.
        VOLUME_LEVEL_SEEKBAR.setProgress(pref.getInt("SIP_CURRENT_VOLUME_GAIN_KEY", 50));
        Bus.getInstance().post(new SipCoreHardwareVolume(3,
                pref.getInt("SIP_CURRENT_VOLUME_GAIN_KEY", 50)));

        VOLUME_LEVEL_SEEKBAR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                Bus.getInstance().post(new SipCoreHardwareVolume(2, progress));

            }
        });
        // Looks up the same volume_level view again, so this listener replaces the one set just
        // above. Each change then posts code 2 with the new progress once.
        volumeSeekBar = (SeekBar) findViewById(R.id.volume_level);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                Bus.getInstance().post(new SipCoreHardwareVolume(2, progress));

            }
        });

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);

        // Runs once after the first layout pass, when on-screen positions exist, and then removes
        // itself. The API check picks removeGlobalOnLayoutListener on releases older than Jelly
        // Bean, where removeOnGlobalLayoutListener is not available.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                getRegionSize();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });

        // On a first start updateTimer is still null, because onResume creates it. On a later init
        // this drops any pending tick of the old runnable.
        if (updateTimer != null) {

            updateTimer.destroy();

        }

    }

    /**
     * Sets up the incoming layout and the drag-to-answer control. Callers pass IS_CALL_STARTED as
     * play, so a screen reopened during a running call stops ringing instead of starting it.
     */
    private void initIncoming(String name, String status, String phone, boolean play, long timer_value) {
        App.log("lifecycle handling", "initIncoming");
        IS_INCOMING = true;

        handler.postDelayed(connectionTimeout, CON_TIMEOUT_MS);

        // Ringing waits for the first layout pass. If the call has started by then, only the
        // incoming footer is shown and no ringtone plays.
        if (!play)

            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (IS_CALL_STARTED)
                        prepareFooter(true);
                    else
                        playBeep();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        else
            stopBeep();

        prepareHeader(true, name, phone, status);
        prepareFooter(true);

        animation();

    }

    /**
     * Each time a shake finishes, the next one is scheduled 3 seconds later, so the grey button
     * keeps shaking until a touch removes animationStart.
     */
    Animation.AnimationListener animListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            handler.postDelayed(animationStart, 3000);

        }
    };

    /**
     * Reloads the shake animation and reattaches the listener before starting it, keeping the
     * repeat loop going.
     */
    Runnable animationStart = new Runnable() {
        @Override
        public void run() {

            shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            shake.setAnimationListener(animListener);

            greyIV.startAnimation(shake);

        };
    };

    /**
     * The grey button's layout X and Y, captured on its first layout and used to snap it back
     * after a drag ends in the middle zone.
     */
    float greyXStartPos, greyYStartPos;

    /**
     * Looks up the three drag views on first use, restores the grey button to its recorded start,
     * restarts the shake, and hides the red and green targets until the next touch.
     */
    private void stockAnimationState() {

        if (greyIV == null) {

            greyIV = (ImageView) findViewById(R.id.asd_grey_button);
            // The start position is only known after layout, so it is captured in a one-shot
            // layout listener, which removes itself just as in init.
            greyIV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    greyIV.getLocationOnScreen(defaultGreyButtonPosition);

                    greyXStartPos = greyIV.getX();
                    greyYStartPos = greyIV.getY();

                    App.log("grey button problem",
                            "greyXStartPos: " + greyXStartPos + "  greyYStartPos: " + greyYStartPos);

                    greyIV.setX(greyXStartPos);
                    greyIV.setY(greyYStartPos);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        greyIV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        greyIV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

        }
        if (greenIV == null) {

            greenIV = (ImageView) findViewById(R.id.acceptButton);
        }
        if (redIV == null) {

            redIV = (ImageView) findViewById(R.id.denyButton);
        }

        App.log("grey button problem", "greyXStartPos: " + greyXStartPos + "  greyYStartPos: " + greyYStartPos);

        // Both values stay 0 until that first layout has run, so the first call skips the restore.
        // Any position at or below 1 pixel is treated as not yet recorded.
        if (greyXStartPos > 1 && greyYStartPos > 1) {

            App.log("grey button problem", "applying stock position");

            runOnUiThread(new Runnable() {
                public void run() {

                    greyIV.clearAnimation();
                    greyIV.setX(greyXStartPos);
                    greyIV.setY(greyYStartPos);

                    // Besides setting X and Y, a zero-length property animation to the same point
                    // is started, so a drag animation begun in ACTION_MOVE cannot carry the button
                    // elsewhere afterwards.
                    greyIV.animate().x(greyXStartPos).y(greyYStartPos).setDuration(0).start();

                }
            });

        }

        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shake.setAnimationListener(animListener);
        greyIV.startAnimation(shake);

        redIV.setVisibility(View.INVISIBLE);
        greenIV.setVisibility(View.INVISIBLE);

    }

    /**
     * Makes the grey button draggable. Down reveals the targets and halts the shake loop, move
     * follows the finger, and up decides the outcome. Any other action returns false, so it is
     * left unconsumed.
     */
    private void animation() {

        stockAnimationState();

        greyIV.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:

                    redIV.setVisibility(View.VISIBLE);
                    greenIV.setVisibility(View.VISIBLE);
                    greyIV.clearAnimation();

                    // Cancels the scheduled restart too, otherwise the shake would resume in the
                    // middle of the drag.
                    handler.removeCallbacks(animationStart);

                    // Example: with the button at x = 300 and the finger at raw x = 340, dX is
                    // -40. Moving the finger to 500 puts the button at 460, keeping the same
                    // 40-pixel gap.
                    dX = view.getX() - event.getRawX();
                    dY = view.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    redIV.setVisibility(View.VISIBLE);
                    greenIV.setVisibility(View.VISIBLE);
                    view.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();

                    calculate();

                    break;
                case MotionEvent.ACTION_UP:

                    calculatePlaceAndMakeDecision();

                    break;
                default:
                    return false;

                }
                return true;

            }
        });

    }

    private void calculate() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        int middle, left, right, greyBoundWidth;

        middle = screenWidth / 2;

        int[] absPositionGrey = new int[2];
        int[] absPositionGreen = new int[2];
        int[] absPositionRed = new int[2];

        int greenWidth = greenIV.getWidth();
        int greyWidth = greyIV.getWidth();
        int redWidth = redIV.getWidth();

        greyIV.getLocationOnScreen(absPositionGrey);
        redIV.getLocationOnScreen(absPositionRed);
        greenIV.getLocationOnScreen(absPositionGreen);

        absPositionGrey[0] += greyWidth / 2;
        absPositionGreen[0] += greenWidth / 2;
        absPositionRed[0] += redWidth / 2;

        greyBoundWidth = (absPositionGrey[0] - absPositionRed[0]) / 2;

        left = absPositionGrey[0] - greyBoundWidth;
        right = absPositionGrey[0] + greyBoundWidth;

    }

    /**
     * Compares horizontal centers in screen coordinates against a dead zone around the screen's
     * middle. Inside the zone the button resets and shakes again, left of the middle declines, and
     * right of the middle accepts.
     */
    private void calculatePlaceAndMakeDecision() {

        greyIV.clearAnimation();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        int middle, left, right, greyBoundWidth;

        middle = screenWidth / 2;

        int[] absPositionGrey = new int[2];
        int[] absPositionGreen = new int[2];
        int[] absPositionRed = new int[2];

        int greenWidth = greenIV.getWidth();
        int greyWidth = greyIV.getWidth();
        int redWidth = redIV.getWidth();

        greyIV.getLocationOnScreen(absPositionGrey);
        redIV.getLocationOnScreen(absPositionRed);
        greenIV.getLocationOnScreen(absPositionGreen);

        absPositionGrey[0] += greyWidth / 2;
        absPositionGreen[0] += greenWidth / 2;
        absPositionRed[0] += redWidth / 2;

        // The zone reaches halfway from the red button's center to the middle on each side.
        // Example: width 1080 gives middle 540. With the red center at 140, greyBoundWidth is (540
        // - 140) / 2 = 200, so left is 340 and right is 740.
        greyBoundWidth = (middle - absPositionRed[0]) / 2;

        left = middle - greyBoundWidth;
        right = middle + greyBoundWidth;

        String info = "\nmiddle: " + middle + "\n"

                + "\nabsPositionGrey: " + absPositionGrey[0] + "\nabsPositionGreen: " + absPositionGreen[0]
                + "\nabsPositionRed: " + absPositionRed[0] + "\ngreyBoundWidth: " + greyBoundWidth
                + "\ngreyLeftBound: " + left + "\ngreyRightBound: " + right;

        App.log(info);

        // Continuing the example, a grey center at 600 resets, 300 declines and 800 accepts. The
        // bounds are strict, so a center of exactly 340 is outside the zone and, being left of
        // 540, declines.
        if (absPositionGrey[0] > left && absPositionGrey[0] < right) {

            stockAnimationState();
            greyIV.setVisibility(View.VISIBLE);

        } else if (middle > absPositionGrey[0]) {

            callDecline();

        } else if (absPositionGrey[0] > middle) {

            callAccepted();

        }

    }

    /**
     * Sets up the outgoing layout with its own connection timeout. When started is true, as for a
     * screen reopened mid-call, the timer views are shown at once. The ringback tone then starts,
     * and stopBeep, SipUICallStarted or a stats event stops it.
     */
    private void initOutcoming(String name, String status, String phone, boolean started) {
        App.log("lifecycle handling", "initOutcoming");
        IS_INCOMING = false;

        handler.postDelayed(connectionTimeout, CON_TIMEOUT_MS);

        if (started)
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.asd_status_tv_container).setVisibility(View.GONE);
                    findViewById(R.id.asd_avatar_bottom_container_ll).setVisibility(View.VISIBLE);

                    findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.asd_second_name_tv).setVisibility(View.VISIBLE);

                }
            });

        prepareHeader(false, name, phone, status);
        prepareFooter(false);

        ringbackPlayer.play();

    }

    /**
     * Starts the ringtone, then reacts to the ringer mode. Silent mode has no break and falls
     * through into the vibrate case, so both mute the ringtone and vibrate. Normal mode plays it
     * at its own volume without vibration.
     */
    public synchronized void playBeep() {

        App.log(" media player", "playBeep()");
        if (ringtonePlayer != null) {

            ringtonePlayer.play();
        }

        switch (audio.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:

            App.log(" media player", "case AudioManager.RINGER_MODE_SILENT");
        case AudioManager.RINGER_MODE_VIBRATE:
            ringtonePlayer.setVolume(0);
            // The pattern waits 0 ms, vibrates 1200 ms and pauses 800 ms. Repeat index 0 loops it
            // until stopBeep or onPause cancels the vibrator.
            long[] pattern = { 0, 1200, 800 };
            App.log(" media player", "case AudioManager.RINGER_MODE_VIBRATE");
            vibrator.vibrate(pattern, 0);
            break;
        case AudioManager.RINGER_MODE_NORMAL:
            App.log(" media player", "case AudioManager.RINGER_MODE_NORMAL");
            break;
        }

    }

    /**
     * Null-checks every player and the vibrator, so it is safe to call before onCreate has created
     * them and again after finish. It is synchronized with playBeep so a stop cannot interleave
     * with a start.
     */
    public synchronized void stopBeep() {
        App.log(" media player", "stopBeep()");
        if (vibrator != null) {

            vibrator.cancel();
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        if (ringbackPlayer != null) {
            ringbackPlayer.stop();
        }
    }

    /**
     * Silences the ringtone and ringback before the call timer starts.
     */
    private synchronized void startTimer() {
        stopBeep();

        timerInvalidation();
    }

    /**
     * Posts updateTimer after 1 ms so the display refreshes almost at once instead of waiting for
     * the next one-second tick, then starts the counter.
     */
    private synchronized void timerInvalidation() {
        App.log("lifecycle handling", "timerInvalidation");

        handler.postDelayed(updateTimer, 1);
        timerCounter.startTimer();

    }

    /**
     * When SipEventStateMachine reports no active call, this screen has nothing to show: it opens
     * AcPreloader, clears the call notification and closes. finish copes with the fields that
     * branch leaves unset.
     */
    @Override
    protected synchronized void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        App.log("lifecycle handling", "onCreate");

        if (!SipEventStateMachine.IS_USER_BUSY()) {

            Intent intent = new Intent(this, AcPreloader.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);

            NotificatorSip.hideCallInStatusBar(this);

            App.log("lifecycle handling finish", "onCreate !SipEventStateMachine.IS_USER_BUSY() == true");
            finish();
        } else {

            if (timerCounter == null) {

                timerCounter = new CustomTimerCounter();

            } else if (timerCounter.isTimerStarted() && timerCounter.isStopped()) {

                timerCounter = new CustomTimerCounter();

            }

            pref = PreferenceManager.getDefaultSharedPreferences(this);

            busSubscribe();

            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            // The keyguard lock is only created here. onResume disables the keyguard and onPause
            // re-enables it.
            keyguardLock = keyguardManager.newKeyguardLock("TAG");

            PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));

            // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, FULL_WAKE_LOCK keeps screen
            // and keyboard lit, and ON_AFTER_RELEASE keeps the screen on briefly after release.
            // finish releases it if it is still held.
            wakeLock = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE,
                    "MyWakeLock");
            wakeLock.acquire();

            audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ringbackPlayer = new RingbackMediaPlayer(this);
            ringtonePlayer = RingtoneMediaPLayer.getInstance(audio);

            ringtonePlayer._testPrepareAudio(this);

            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            luxSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);

            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // The receivers are registered on the App instance rather than on the activity, so
            // finish must unregister them through App, as safeUnregister does.
            App.getInstance().registerReceiver(screenTurnedOffEvent, filter);
            App.getInstance().registerReceiver(gsmStateListener, new IntentFilter("android.intent.action.PHONE_STATE"));
            App.getInstance().registerReceiver(connectivityChangedReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            // init binds the views that handleIntent's setup methods fill in, so the order
            // matters.
            init();

            handleIntent();

        }

    }

    /**
     * Removes all four handler runnables so none can fire, and call callStop, after the screen has
     * closed.
     */
    private void removeCallbacks() {

        handler.removeCallbacks(disconnectionTimeout);
        handler.removeCallbacks(connectionLostDetected);
        handler.removeCallbacks(connectionTimeout);
        handler.removeCallbacks(updateTimer);

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That is the case after the early close in onCreate or on a second finish, so the exception
     * is logged instead of crashing.
     */
    private void safeUnregister(BroadcastReceiver br) {
        try {
            App.getInstance().unregisterReceiver(br);
        } catch (IllegalArgumentException e) {

            App.log((e.getMessage() != null ? e.getMessage() : ""));
        }

    }

    /**
     * Undoes everything onCreate and onResume set up, in order: receivers and phone listener,
     * speakerphone, players and callbacks, timer, wake lock, saved volume and Bus subscription. It
     * then clears IS_CALL_STARTED and closes.
     */
    @Override
    public synchronized void finish() {
        App.log("lifecycle handling", "finish");
        App.log("lifecycle handling finish", "finish itself");

        MIC_MUTED = true;
        SPEAKER_ENABLED = false;
        REC_STARTED = false;

        safeUnregister(screenTurnedOffEvent);
        safeUnregister(connectivityChangedReceiver);
        safeUnregister(gsmStateListener);
        if (phoneListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);

        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.destroy();
        }

        // On the early close in onCreate, timerCounter can still be null on a first run. The
        // resulting NullPointerException is caught so the rest of finish still runs.
        try {

            removeCallbacks();
            timerCounter.stopCounter();
            timerCounter = new CustomTimerCounter();

        } catch (NullPointerException e) {

            e.printStackTrace();

        }

        stopBeep();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // pref is null only on the early close in onCreate. The saved progress is what init reads
        // back as the starting volume next time.
        if (pref != null) {
            pref.edit().putInt("SIP_CURRENT_VOLUME_GAIN_KEY", VOLUME_LEVEL_SEEKBAR.getProgress()).apply();
        }

        // ringbackPlayer is also unset on that early close. The NullPointerException is a
        // RuntimeException, so it is caught here too.
        try {
            ringbackPlayer.destroy();
        } catch (RuntimeException e) {
            App.log("RuntimeException");

        }
        busUnsubscribe();

        IS_CALL_STARTED = false;
        super.finish();

    }

    @Override
    protected void onDestroy() {
        App.log("lifecycle handling", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

        super.onUserLeaveHint();

    }

    /**
     * Returning true for both volume keys keeps the system from handling them a second time.
     * Before the call starts they change the music stream and both players' own volume. During the
     * call they step the in-app gain instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Tracking this key press is what lets onKeyLongPress fire for volume-down, which ends
            // the call.
            event.startTracking();

            if (!IS_CALL_STARTED) {

                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                App.log(" media player",
                        "onKeyDown !IS_CALL_STARTED KEYCODE_VOLUME_DOWN ringtonePlayer == null ? "
                                + (ringtonePlayer != null));
                if (ringtonePlayer != null) {
                    ringtonePlayer.remVolumeUnit();
                }
                if (ringbackPlayer != null) {
                    ringbackPlayer.remVolumeUnit();
                }
            } else {

                findViewById(R.id.volume_shetka_wrapper_ll).setVisibility(View.VISIBLE);

                handler.removeCallbacks(hideVolumeHolder);
                // Each press pushes the overlay's hide time back to 5 seconds after the latest
                // press.
                handler.postDelayed(hideVolumeHolder, 5000);

                int oldVal = volumeSeekBar.getProgress();
                // Steps by 10 and clamps to 0..100. Example: a progress of 5 becomes -5 and is
                // clamped to 0.
                int newVal = oldVal - 10;
                if (newVal < 0)
                    newVal = 0;
                if (newVal > 100)
                    newVal = 100;

                volumeSeekBar.setProgress(newVal);

                Bus.getInstance().post(new SipCoreHardwareVolume(2,
                        volumeSeekBar.getProgress()));

            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            if (!IS_CALL_STARTED) {

                App.log(" media player",
                        "onKeyDown !IS_CALL_STARTED KEYCODE_VOLUME_DOWN ringtonePlayer == null ? "
                                + (ringtonePlayer != null));
                if (ringtonePlayer != null) {
                    ringtonePlayer.addVolumeUnit();
                }
                if (ringbackPlayer != null) {
                    ringbackPlayer.addVolumeUnit();
                }

                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else {

                findViewById(R.id.volume_shetka_wrapper_ll).setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideVolumeHolder);
                handler.postDelayed(hideVolumeHolder, 5000);

                int oldVal = volumeSeekBar.getProgress();
                // Same clamp upward. Example: a progress of 95 becomes 105 and is clamped to 100.
                int newVal = oldVal + 10;
                if (newVal < 0)
                    newVal = 0;
                if (newVal > 100)
                    newVal = 100;
                volumeSeekBar.setProgress(newVal);

                Bus.getInstance().post(new SipCoreHardwareVolume(2,
                        volumeSeekBar.getProgress()));

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * A long press of volume-down ends the call the same way as the deny button.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            callStop();

            return true;
        }
        return super.onKeyLongPress(keyCode, event);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        App.log("lifecycle handling", "onNewIntent");
        // Without setIntent, getIntent would keep returning the first Intent and handleIntent
        // would read the old action and user.
        setIntent(intent);
        handleIntent();

    }

    /**
     * Needs two presses within 3000 ms to leave. Example: a press at t=10000 (last at 0) only
     * shows the toast. The next press at t=11500 is 1500 ms later and ends the call. The timestamp
     * updates on every press.
     */
    @Override
    public void onBackPressed() {

        if (System.currentTimeMillis() - lastTimeAccess < 3000) {
            callStop();
            super.onBackPressed();
        } else {
            App.getInstance().showToast(getString(R.string.sip_toast_message_cant_get_out));
        }

        lastTimeAccess = System.currentTimeMillis();

    }

    /**
     * Requires a non-null Intent and action and a ChatUser extra under CHAT_USER_KEY. The action
     * then picks the incoming or outgoing setup, and any other action throws.
     */
    private void handleIntent() {
        App.log("lifecycle handling", "handleIntent");
        App.log(AcDialer2.class.getSimpleName(), "AcDialer handleIntent() method called");
        if (getIntent() == null)
            throw new RuntimeException("null intent is a false");
        String action = getIntent().getAction();
        if (action == null)
            throw new RuntimeException("null action is a false");

        remCU = (ChatUser) getIntent().getParcelableExtra("CHAT_USER_KEY");

        ChatUser cu = DbHelper.getInstance().findChatUserById(remCU.getUserId(), true, 103);

        // When the user is not in the local database, a GetUserInfoRequest is posted. The matching
        // GetUserInfoResponse in onEvent later refreshes the header and avatar.
        if (cu == null) {

            bus.post(new GetUserInfoRequest(remCU.getUserId()));
            App.log("unknown user", " request created");
        }

        if (action.equals("mobi.evvato.start.incoming.call")) {

            initIncoming(remCU.getName(), remCU.getDescription(), remCU.getPhone(), IS_CALL_STARTED,
                    timerCounter.getCurrentTimerCount());
            loadImage(remCU.getIconUrl());

        } else if (action.equals("mobi.evvato.start.outcoming.call")) {

            initOutcoming(remCU.getName(), remCU.getDescription(), remCU.getPhone(), IS_CALL_STARTED);
            loadImage(remCU.getIconUrl());

        } else if (action.equals("sip.debug.incoming")) {

            // The debug actions replace remCU with a blank ChatUser and fill the screen with fixed
            // sample values instead of the Intent's user.
            remCU = new ChatUser();

            App.log("sip.debug.incoming RECEIVED");

            initIncoming("Test Testovich", "He loves incmoing", "+15550100001", IS_CALL_STARTED,
                    timerCounter.getCurrentTimerCount());

        } else if (action.equals("sip.debug.outcoming")) {
            remCU = new ChatUser();

            App.log("sip.debug.incoming RECEIVED");

            initOutcoming("Test Testovich", "He loves outcoming", "+15550100002", true);

            loadImage("https://media.example"
                    + "/image/sample/file.jpeg");
        } else {
            throw new RuntimeException("unexpected action has been caught");
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);

    }

    /**
     * Each step sits in its own try block, so a failure in one, such as a missing sensor, does not
     * skip the window flags, keyguard or toggle resync after it.
     */
    @Override
    protected synchronized void onResume() {
        super.onResume();
        App.log("lifecycle handling", "onResume");

        // A fresh UpdateTimerRunnable replaces the old one on every resume, and its first tick
        // comes after one second.
        if (updateTimer != null)
            updateTimer.destroy();
        updateTimer = new UpdateTimerRunnable();

        handler.postDelayed(updateTimer, 1000);

        try {
            App.log(AcDialer2.class.getSimpleName(), "IncomingActivity at onResume");

            mSensorManager.registerListener(proximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        try {
            // Sets the layout straight away from IS_CALL_STARTED, so the screen does not show the
            // wrong panel until the first timer tick.
            if (IS_CALL_STARTED) {
                findViewById(R.id.asd_incoming_controls_ll).setVisibility(View.GONE);
                findViewById(R.id.asd_call_controls_ll).setVisibility(View.VISIBLE);

                findViewById(R.id.asd_status_tv_container).setVisibility(View.GONE);
                findViewById(R.id.asd_avatar_bottom_container_ll).setVisibility(View.VISIBLE);

                findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.asd_second_name_tv).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.asd_status_tv_container).setVisibility(View.VISIBLE);
                findViewById(R.id.time_tv).setVisibility(View.GONE);
                findViewById(R.id.asd_second_name_tv).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        try {
            // These window flags let the call screen turn the display on and show over the
            // keyguard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        try {
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        // Reapplying the static toggles re-posts their hardware events and resets the icons after
        // the screen is recreated.
        setMicMuted(MIC_MUTED);
        setSpeakerEnabled(SPEAKER_ENABLED);
        setRecStarted(REC_STARTED);

    }

    /**
     * Reverses the pause-sensitive parts of onResume: vibration, the proximity listener, the
     * keyguard and the status-bar overlay. Each undo is guarded on its own, as in onResume.
     */
    @Override
    protected synchronized void onPause() {
        App.log("lifecycle handling", "onPause");
        vibrator.cancel();

        try {
            mSensorManager.unregisterListener(proximitySensorListener);
        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        try {
            keyguardLock.reenableKeyguard();
        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        try {

            removeStatusBarlocker();

        } catch (Exception e) {
            App.log("linphone", (e.getMessage() != null ? e.getMessage() : ""));
        }

        App.log("linphone", "IncomingActivity at onPause");
        super.onPause();
    }

    /**
     * Gets WindowManager lazily from the application context. It removes the overlay view if one
     * is set, clears the reference and hides the asd_bar placeholder. Exceptions from a view that
     * is not attached are logged.
     */
    private void removeStatusBarlocker() {

        if (manager == null)
            manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        try {

            if (customStatusBar != null) {
                manager.removeView(customStatusBar);
            }
            customStatusBar = null;
            findViewById(R.id.asd_bar).setVisibility(View.INVISIBLE);

        } catch (IllegalArgumentException e) {

            App.log((e.getMessage() != null ? e.getMessage() : ""));
        } catch (IllegalStateException e) {

            App.log((e.getMessage() != null ? e.getMessage() : ""));
        } catch (NullPointerException e) {

            e.printStackTrace();
        }

    }

    /**
     * Synchronized with the other state-changing methods. View updates go through runOnUiThread so
     * they run on the UI thread whichever thread posted the event.
     */
    @Override
    public synchronized void onEvent(final Bus.Event event) {

        App.log(AcDialer2.class.getSimpleName(), "event class: " + event.getClass().getSimpleName());

        if (event instanceof GetUserInfoResponse) {

            App.log("unknown user", " response received");

            final ChatUser cu = ((GetUserInfoResponse) event).getUser();

            // Responses for any other user are ignored, because several screens or requests may
            // share the Bus.
            if (!cu.getUserId().equals(remCU.getUserId())) {
                App.log("unknown user", " it is not our user");
            } else {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        USER_NAME_VIEW.setText(cu.getName());
                        loadImage(cu.getIconUrl());
                        prepareHeader(IS_INCOMING, cu.getName(), cu.getPhone(), cu.getDescription());

                    }
                });

                App.log("unknown user", " response date applied");

            }

        } else if (event instanceof SipUICallStatsEvent) {

            App.log(AcDialer2.class.getSimpleName(), "  call stats: " + ((SipUICallStatsEvent) event).getStats());

            // A stats event alone marks the call started, so the screen switches to the timer
            // layout even if SipUICallStarted has not arrived.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    IS_CALL_STARTED = true;

                    findViewById(R.id.asd_status_tv_container).setVisibility(View.GONE);
                    findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.asd_second_name_tv).setVisibility(View.VISIBLE);

                    try {

                        ((TextView) findViewById(R.id.bottom_message_tv))
                                .setText(((SipUICallStatsEvent) event).getStats());
                    } catch (ArrayIndexOutOfBoundsException e) {

                        App.log((e.getMessage() != null ? e.getMessage() : ""));
                    }

                    connectionStatus = ((SipUICallStatsEvent) event).getCurQuality();

                    // no bandwidth: end the call unless traffic comes back within 5 seconds
                    if (((SipUICallStatsEvent) event).getdBandwidth() < 0.0001) {

                        handler.postDelayed(disconnectionTimeout, 5000);

                    } else {

                        // Maps quality to a label and color: above 4 is best, above 2 normal,
                        // above 0 bad. Example: 3.5 is normal. A value of 0 or below keeps the
                        // previous text and color, which start as " - " and the field's initial
                        // color.
                        if (connectionStatus > 4) {

                            connStatusText = getString(R.string.asd_connection_status_best);

                            color = Color.parseColor("#00FF00");

                        } else if (connectionStatus > 2) {

                            connStatusText = getString(R.string.asd_connection_status_normal);

                            color = Color.parseColor("#88D7AF");

                        } else if (connectionStatus > 0) {

                            connStatusText = getString(R.string.asd_connection_status_bad);

                            color = Color.parseColor("#FFFF00");

                        }

                        handler.removeCallbacks(disconnectionTimeout);
                    }

                    ((TextView) findViewById(R.id.asd_connection_status_tv)).setText(connStatusText);
                    ((TextView) findViewById(R.id.asd_connection_status_tv)).setTextColor(color);

                }
            });
            // Stops the ringback as soon as call statistics arrive.
            ringbackPlayer.stop();

        } else if (event instanceof SipUICallStarted) {

            // The call is up, so the 90-second connection timeout is cancelled before the timer
            // starts.
            handler.removeCallbacks(connectionTimeout);
            timerInvalidation();

            // The layout switch only happens on the first start. Later events just restart the
            // timer and stop the ringback again.
            if (!IS_CALL_STARTED) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.asd_status_tv_container).setVisibility(View.GONE);
                        findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
                        findViewById(R.id.asd_second_name_tv).setVisibility(View.VISIBLE);
                    }
                });
            }

            IS_CALL_STARTED = true;
            ringbackPlayer.stop();
            startTimer();

        } else if (event instanceof SipUIHideScreenEvent) {

            if (timerCounter != null)
                timerCounter.stopCounter();

            stopBeep();

            App.log("lifecycle handling finish", "onEvent SipUIHideScreenEvent");
            finish();

        }
    }

    /**
     * Registers by simple class name, so only these four event types are delivered to onEvent.
     */
    private void busSubscribe() {
        bus.register(this, SipUIHideScreenEvent.class.getSimpleName());
        bus.register(this, SipUICallStarted.class.getSimpleName());
        bus.register(this, SipUICallStatsEvent.class.getSimpleName());
        bus.register(this, GetUserInfoResponse.class.getSimpleName());
    }

    private void busUnsubscribe() {
        Bus.getInstance().unregister(this);
    }

    /**
     * Sizes the avatar background to a square of the screen width, then loads the image
     * asynchronously into it. Example: on a 1080 x 1920 display the background becomes 1080 x
     * 1080.
     */
    private void loadImage(String bitmapPath) {
        // signal for resize
        final RelativeLayout rl = AVATAR_BG;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final DisplayMetrics displaymetrics = new DisplayMetrics();

                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;

                ViewGroup.LayoutParams params = rl.getLayoutParams();
                params.height = width;
                params.width = width;
                rl.setLayoutParams(params);

            }
        });
        Tool.loadImageAsync(this, bitmapPath, null, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                App.log("AcDoaler onLoadingStarted");

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                App.log("AcDoaler onLoadingFailed");

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {

                // A null bitmap leaves the current background in place.
                if (bitmap == null) {
                    App.log(TAG, "loadImageAsync() -> bitmap is NULL -> return");
                    return;
                }
                App.log("AcDoaler onLoadingComplete");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // setBackgroundDrawable is used on releases older than Jelly Bean, where
                        // setBackground is not available.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            rl.setBackgroundDrawable(new BitmapDrawable(AcDialer2.this.getResources(), bitmap));
                        } else {
                            rl.setBackground(new BitmapDrawable(AcDialer2.this.getResources(), bitmap));
                        }
                        rl.requestLayout();
                    }
                });

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                App.log("AcDoaler onLoadingCancelled");
            }
        }, getResources().getDimension(org.linphone.R.string.pref_disable_account_key), R.drawable.contact_info_add_photo);

    }

    private int[] avatarViewWrapperSize = new int[2];
    private boolean IS_HOLDER_SIZE_AVAILABLE;
    float connectionStatus = 5;
    int color = Color.parseColor("#00FF9A");
    private int[] defaultGreyButtonPosition = new int[2];

    /**
     * Marks the holder as measured and fills avatarViewWrapperSize with the avatar container's
     * on-screen x and y coordinates. It is called once from init's first layout pass.
     */
    private int[] getRegionSize() {
        IS_HOLDER_SIZE_AVAILABLE = true;
        // find sizes to resize
        RelativeLayout asd_avatar_container_rl = (RelativeLayout) findViewById(R.id.asd_avatar_container_rl);
        App.log("image resizing debug", "asd_avatar_container_rl " + asd_avatar_container_rl);
        asd_avatar_container_rl.getLocationOnScreen(avatarViewWrapperSize);

        App.log("image resizing debug",
                "avatarViewWrapperSize " + avatarViewWrapperSize[0] + " " + avatarViewWrapperSize[1]);
        return avatarViewWrapperSize;

    }

    /**
     * Refreshes the call views every second, re-posting itself until destroy or removeCallbacks
     * stops it. A new one replaces the last on every onResume.
     */
    class UpdateTimerRunnable implements Runnable {

        /**
         * Drops every pending post of this runnable, which ends its one-second loop.
         */
        public void destroy() {

            handler.removeCallbacks(this);

        }

        /**
         * Refreshes the layout for the current call state on the UI thread, then re-posts itself
         * one second later.
         */
        @Override
        public void run() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (IS_CALL_STARTED) {
                        findViewById(R.id.asd_incoming_controls_ll).setVisibility(View.GONE);
                        findViewById(R.id.asd_call_controls_ll).setVisibility(View.VISIBLE);

                        findViewById(R.id.asd_status_tv_container).setVisibility(View.GONE);

                        findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
                        findViewById(R.id.asd_second_name_tv).setVisibility(View.VISIBLE);

                        if (TIMER_TEXT_VIEW != null) {

                            // Treats the count as seconds. Example: 125 shows "2:05". Minutes are
                            // not wrapped into hours, so 3725 shows "62:05".
                            TIMER_TEXT_VIEW.setText(String.format("%01d:%02d", timerCounter.getCurrentTimerCount() / 60,
                                    timerCounter.getCurrentTimerCount() % 60));

                        }

                    } else {

                        findViewById(R.id.asd_avatar_bottom_container_ll).setVisibility(View.VISIBLE);
                        findViewById(R.id.asd_status_tv_container).setVisibility(View.VISIBLE);

                        findViewById(R.id.time_tv).setVisibility(View.GONE);
                        findViewById(R.id.asd_second_name_tv).setVisibility(View.GONE);

                    }
                }
            });

            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Posted 5 seconds after each in-call volume key press to hide the volume overlay again.
     */
    private Runnable hideVolumeHolder = new Runnable() {

        @Override
        public void run() {
            findViewById(R.id.volume_shetka_wrapper_ll).setVisibility(View.GONE);

        }
    };

    boolean isProximityNear;

    /**
     * Registered in onResume and unregistered in onPause. Below API 19 only a reading at or under
     * 0.01 counts as near, while from 19 any reading under 3 does. Example: a reading of 1.0 is
     * near on 19 and later, far on older releases.
     */
    private SensorEventListener proximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (Build.VERSION.SDK_INT < 19) {

                if (event.values[0] <= 0.01) {
                    isProximityNear = true;
                } else
                    isProximityNear = false;
            } else {

                if (event.values[0] < 3) {

                    isProximityNear = true;
                } else
                    isProximityNear = false;

            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    /**
     * Shown in the connection label until a stats event reports a quality above 0.
     */
    String connStatusText = " - ";

}
