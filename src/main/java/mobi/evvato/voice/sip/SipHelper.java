/*
 * Runs a Linphone SIP core on a dedicated worker thread and places, answers and records voice
 * calls through it. The constructor registers on the Bus, writes the certificate files and starts
 * the worker. The worker configures the core (codecs, transports, SRTP, timeouts, gain) and then
 * calls iterate() every 50 ms until SIP_WORKER_THREAD_ALIVE is cleared, after which it destroys
 * the core and clears the shared fields. TURN_ON_SIP watches connectivity and, through
 * _checkRegistration, waits for credentials in preferences and for the core before it creates or
 * re-enables the proxy config. The core listener answers incoming calls, arms recording, posts UI
 * events and calls TURN_OFF_SIP when a call is released.
 */
package mobi.evvato.voice.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.evvato.library.ChatFacade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.R;
import mobi.evvato.voice.SrvDispatcher;
import mobi.evvato.voice.events.sip.SenderCallUIEvent;
import mobi.evvato.voice.events.sip.SipCoreHardwareEvent;
import mobi.evvato.voice.events.sip.SipCoreHardwareVolume;
import mobi.evvato.voice.events.sip.SipCoreRegResult;
import mobi.evvato.voice.events.sip.SipCoreShutdown;
import mobi.evvato.voice.events.sip.SipCoreTerminateAll;
import mobi.evvato.voice.events.sip.SipUICallStarted;
import mobi.evvato.voice.events.sip.SipUICallStatsEvent;
import mobi.evvato.voice.tool.Tool;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneLogHandler;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;

/**
 * SIP usage in voice calls.
 * SipHelper constructor starts the worker thread, which creates the linphone core.
 * <p>
 * every call start is preceded by PREPARE_CERDENTIALS() -> _checkRegistration(), which obtains the SIP login
 * via _sendGetMyLoginRequest() if needed and generates the linphone proxy config.
 * if the proxy config already exists, registration is re-enabled on it.
 * <p>
 * on call end Bus is notified.
 * <p>
 * comments on call recording feature:
 * the record file is passed to the call params
 * at the call start
 * in form of path to file
 */

public class SipHelper implements ConnectionClassManager.ConnectionClassStateChangeListener, Bus.Subscriber {
    /**
     * Used as the log tag and as the tag passed to Linphone's debug mode.
     */
    public static final String TAG = SipHelper.class.getSimpleName();
    /**
     * When true, the worker enables Linphone log collection into a fresh timestamped folder under
     * LOG_COLLECTION_PATH each time a core is created.
     */
    public static boolean DEBUG_MODE_ENABLED = true;
    /**
     * Applied only to outgoing calls whose record file could be created, because only that branch
     * of makeCall builds call params.
     */
    public static boolean IS_VIDEO_SUPPORTED = false;
    /**
     * When true, the worker turns registration off after its loop ends and waits a bounded time
     * for RegistrationCleared before it destroys the core.
     */
    public static boolean DEAUTHORIZE_ON_EXIT = false;
    /**
     * Base folder only; getLogFolderName adds a per-start timestamped subfolder under it.
     */
    public static final String LOG_COLLECTION_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile().getPath() + "/sender_voice_logs/";
    /**
     * Default records directory; each core start replaces it with the SIP_AUDIO_RECORDS_PATH_KEY
     * preference when that is set, and getRecordFileName builds names from the current value.
     */
    public static String RECORDS_HOLDER_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile().getPath() + "/sender_voice_calls";
    /**
     * Domain used for both the registration identity and every callee URI, always with TLS on port
     * 5061.
     */
    public static String SERVER_URL = "sip-server.example";

    /**
     * Set on the core at init and on every call params object created here.
     */
    private static LinphoneCore.MediaEncryption ENC_TYP = LinphoneCore.MediaEncryption.SRTP;
    /**
     * Set when the record file for the latest call could not be created; updateRecord then shows
     * an error instead of starting recording.
     */
    private boolean IO_RECORD_ERROR;
    /**
     * True between the Connected and CallReleased states; updateRecord does nothing while it is
     * false.
     */
    private boolean IS_CALL_STARTED;
    /**
     * True once recording was started at StreamsRunning, so a later StreamsRunning with
     * RECORD_STATE off stops it.
     */
    private boolean RECORD_STARTED;
    /**
     * Read at StreamsRunning to decide whether to record; both flags are reset when a call is
     * received or initiated.
     */
    private boolean RECORD_STATE;
    /**
     * Null whenever no worker runs; the worker nulls it itself on exit, which lets
     * createNewWorkerThread start another one.
     */
    private Thread SIP_WORKER_THREAD;
    /**
     * Top of the dB range for playback gain; set during core init to 16 below KitKat and 6
     * otherwise, so it is 0 until a core has been created.
     */
    private int VOLUME_MAX;
    /**
     * Volatile because the worker thread writes it while registration, Bus events and the
     * connectivity receiver read it from other threads.
     */
    private volatile LinphoneCore lc;
    private volatile LinphoneCoreFactory mLcFactory;
    /**
     * Created once per core by _checkRegistration; while it exists, later registrations only
     * re-enable the default proxy config.
     */
    private volatile LinphoneProxyConfig mProxyCfg;
    /**
     * When true, UDP and TCP signaling ports are set to -2 and a root CA directory is given to the
     * core.
     */
    private boolean IS_TLS_ENABLED = true;

    /**
     * Initial playback gain applied on KitKat and later.
     */
    private float GAIN_NEW_DEVICES = 8;
    /**
     * Initial playback gain applied below KitKat.
     */
    private float GAIN_OLD_DEVICES = 14;
    /**
     * Only used to choose which value the init log line reports.
     */
    private int GAIN_NEW_API_EDGE = 19;

    /**
     * Bottom of the dB range; together with VOLUME_MAX it bounds both the percentage mapping and
     * the step clamp.
     */
    private int VOLUME_MIN = -6;
    /**
     * dB added per volume division in the stepped applySpeakerLevel.
     */
    private int VOLUME_UNIT = 1;  // in dB
    /**
     * Changed in steps of 10 and clamped to [VOLUME_MIN, VOLUME_MAX]; e.g. from 0 with VOLUME_MAX
     * 6, one step up gives 10, which is clamped to 6.
     */
    private int currentSpeakerVolumeDivision = 0;
    /**
     * Nothing here assigns it, so the stepped gain equals the division times VOLUME_UNIT.
     */
    private float speakerPlaybackBaseGain = 0;
    /**
     * Loop condition of the worker; cleared by TURN_OFF_SIP and SipCoreShutdown, and set back to
     * true just before a new worker starts.
     */
    private boolean SIP_WORKER_THREAD_ALIVE = true;

    /**
     * Worker body: creates the core on this thread, iterates it until told to stop, then tears it
     * down.
     */
    private Runnable sip_worker = new Runnable() {
        @Override
        public void run() {
            appendLogger("profiling", "sip_worker runnable");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The timestamp in the name tells successive worker threads apart in logs.
            Thread.currentThread().setName("--||-- SIP THREAD --||-- "+ df.format(new Date()));
            // Runs init synchronously, so the core is created and iterated on the same thread and
            // all listener callbacks arrive here.
            startLinphoneRunnable.run();
            // Core creation failed (HIDE_SCREEN_ERROR is posted): the thread ends, and the next
            // registration starts a new one.
            if (lc == null) {
                SIP_WORKER_THREAD = null;
                return;
            }
            // Raised priority keeps the 50 ms iterate() cadence steady.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Each pass lets the core process signaling and fire listener callbacks; at 50 ms per
            // sleep that is about 20 passes per second.
            while (SIP_WORKER_THREAD_ALIVE) {
                lc.iterate();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }

            }
            if (DEAUTHORIZE_ON_EXIT) {
                // Registration changes are bracketed by edit() and done() so the proxy config
                // applies them at once.
                mProxyCfg.edit();
                mProxyCfg.enableRegister(false);
                mProxyCfg.done();
                int localCounter = 0;
                // wait for unregistration, bounded number of iterations
                while (!(lc.getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationCleared)) {
                    lc.iterate();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The post-increment test breaks on the 52nd pass, about 2.6 s of 50 ms
                    // sleeps.
                    if (localCounter++ > 50) break;
                }
            }
            // Clearing the core, factory and proxy config makes the next _checkRegistration build
            // everything fresh; the thread field is cleared last so a new worker can start.
            lc.destroy();
            lc = null;
            mLcFactory = null;
            mProxyCfg = null;
            SIP_WORKER_THREAD = null;


        }

    };

    /**
     * Core init: prepares the records directory, creates and configures the core, and stores the
     * public IP for statistics; on any failure it posts HIDE_SCREEN_ERROR and returns.
     */
    private Runnable startLinphoneRunnable = new Runnable() {
        @Override
        public void run() {
            appendLogger("profiling", "startLinphoneRunnable runnable()");
            // Preference value wins over the current path; getRecordFileName uses whatever is set
            // here.
            RECORDS_HOLDER_PATH = pref.getString("SIP_AUDIO_RECORDS_PATH_KEY", RECORDS_HOLDER_PATH);
            File audioRecordsDirectory = new File(RECORDS_HOLDER_PATH);
            if (!audioRecordsDirectory.exists()) {
                audioRecordsDirectory.mkdirs();
            }
            if (audioRecordsDirectory.exists()) {
                File[] files = audioRecordsDirectory.listFiles();
                App.log("clenaup audio", "clean up process. found " + files.length + " files");
                for (File f : files) {
                    if (f.getName().isEmpty()) {
                        App.log("clenaup audio", "file " + f.getName() + " is empty; delete successful: " + f.delete());
                    }
                }
            }


            busSubscribe();

            try {
                App.log(SipHelper.class.getSimpleName(), "initializeCore operation is performing");
                // Only builds a core when none exists; otherwise it logs and keeps the existing
                // one.
                if (lc == null) {

                    mLcFactory = LinphoneCoreFactory.instance();

                    if (DEBUG_MODE_ENABLED) {
                        mLcFactory.enableLogCollection(DEBUG_MODE_ENABLED);
                        // Folder must exist before its path is handed to Linphone's log
                        // collection.
                        File folder = new File(getLogFolderName());
                        folder.mkdirs();
                        mLcFactory.setLogCollectionPath(getLogFolderName());
                    }
                    mLcFactory.setDebugMode(true, TAG);
                    // Every Linphone log line is copied to both app logs; a line containing the
                    // fixed marker text also posts SipCoreRegResult(true) on the Bus.
                    mLcFactory.setLogHandler(new LinphoneLogHandler() {

                        @Override
                        public void log(String loggerName, int level,
                                        String levelString, String msg, Throwable e) {
                            appendLogger("LinphoneHandler", level + "\t" + levelString + "\t \t" + msg);
                            if (msg.contains("696 jv_jv_jv_jv"))
                                Bus.getInstance().post(new SipCoreRegResult(true));
                        }
                    });

                    // The listener field must already be set, since callbacks start flowing from
                    // the first iterate().
                    lc = mLcFactory.createLinphoneCore(linphoneCoreListener, null);
                    lc.setUserAgent("sender-sip-client", "1.3");
                    lc.setAudioJittcomp(600);

                    // Count comes from getNumOfCores, which falls back to 1 when it can't read the
                    // CPU directory.
                    lc.setCpuCount(getNumOfCores());

                    App.log("linphone", "cpu count: " + getNumOfCores());

                    // Incoming and in-call timeouts of 14400 seconds are four hours;
                    // setNortpTimeout(5) lets the core drop a call after 5 seconds without RTP.
                    lc.setIncomingTimeout(14400);
                    lc.setInCallTimeout(14400);
                    lc.setSipTransportTimeout(14400);
                    lc.setNortpTimeout(5);
                    // Audio RTP ports are taken from 10000 to 20000.
                    lc.setAudioPortRange(10000, 20000);
                    // The port set is read from the core, modified and written back, so the TLS
                    // port keeps the value the core reports.
                    LinphoneCore.Transports tr = lc.getSignalingTransportPorts();
                    if (IS_TLS_ENABLED) {
                        tr.udp = -2;
                        tr.tcp = -2;
                    }
                    lc.setSignalingTransportPorts(tr);

                    if (IS_TLS_ENABLED) {
                        // The directory where the constructor dumps the pem files; it must be
                        // filled before this core is created.
                        lc.setRootCA("/data/data/mobi.evvato.voice");
                    }
                    lc.setMediaEncryption(ENC_TYP);

                    App.log("sip core init", Build.VERSION.SDK_INT < GAIN_NEW_API_EDGE ? "gain is " + GAIN_OLD_DEVICES : "gain is " + GAIN_NEW_DEVICES);

                    // Gain and VOLUME_MAX are chosen together so the percentage mapping matches
                    // the device's starting gain.
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                        lc.setPlaybackGain(GAIN_OLD_DEVICES);
                        VOLUME_MAX = 16;
                    } else {
                        VOLUME_MAX = 6;
                        lc.setPlaybackGain(GAIN_NEW_DEVICES);
                    }

                    // Codecs are looked up by MIME name; the array order is the codec preference
                    // order.
                    PayloadType OPUS, G722, G729, iLBC, PCMA;
                    OPUS = lc.findPayloadType("opus");
                    G722 = lc.findPayloadType("g722");
                    G729 = lc.findPayloadType("g729");
                    iLBC = lc.findPayloadType("iLBC");
                    PCMA = lc.findPayloadType("PCMA");

                    PayloadType[] pt = new PayloadType[]{G722, G729, iLBC, OPUS, PCMA};
                    lc.setAudioCodecs(pt);


                    // After this, G729, iLBC and PCMA are offered in that order, while G722 and
                    // opus stay listed but disabled.
                    lc.enablePayloadType(G729, true);
                    lc.enablePayloadType(iLBC, true);
                    lc.enablePayloadType(G722, false);
                    lc.enablePayloadType(OPUS, false);
                    lc.enablePayloadType(PCMA, true);

                } else {
                    App.log(SipHelper.class.getSimpleName(), "LCore is not null, but not initialised -> might be an error");
                }

            } catch (Exception e) {
                SenderCallUIEvent event = new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_ERROR, "Device is not SIP capable", "SIP core init fails");
                Bus.getInstance().post(event);
                return;
            }
            try {
                // Blocks the worker on a network request before the first iterate(); on
                // IOException the statistics get a fixed text instead.
                SipEventStateMachine.sipStatisticV2.setIpAddress(getIpMyAddress());
            } catch (IOException e) {
                App.log("sip init", "unable to resolve external IP");
                SipEventStateMachine.sipStatisticV2.setIpAddress("detection failed");
            }
        }


    };

    /**
     * Shared attempt count for the credential wait in _checkRegistration and
     * _sendGetMyLoginRequest, compared with attempt_timeout; nothing in this class resets it.
     */
    int counter = 0;
    int attempt_timeout = 10;

    //------------------------------------------------ callback section -----------------

    private BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On loss of connectivity hides the call screen and ends the current call; on regain
            // it marks the network reachable and refreshes registration, but only while a core
            // exists and the worker is alive.
            App.log(SipHelper.class.getSimpleName(), "connectivity changed broadcast receiver");
            appendLogger("profiling", "connectivityChangedReceiver onReceive(Context context, Intent intent)");
            // The dispatcher serves as the Context for the connectivity checks.
            boolean isConnected = Tool.isOnline(dispatcher);
            boolean isWifi = Tool.isWifi(dispatcher);
            if (!isConnected) {
                Bus.getInstance().post(new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_NORMAL, null));
                if (lc != null) {
                    LinphoneCall call = getCurentCall();
                    if (call != null) {
                        lc.terminateCall(call);
                    }
                }
            }
            else {
                /**
                 *  triggers SIP registration process
                 */
                if (lc != null && SIP_WORKER_THREAD_ALIVE) {
                    lc.setNetworkReachable(true);
                    lc.refreshRegisters();
                }
            }
            App.log(SipHelper.class.getSimpleName(), "isConnected: " + isConnected + "; isWifi: " + isWifi);
        }
    };

    /**
     * Overwritten by makeCall and by IncomingReceived before CallEnd or updateRecord read it, so
     * it always names the latest call's record file.
     */
    private String filename = "sdfdfs";

    /**
     * Callbacks fire from lc.iterate() on the worker thread.
     */
    private volatile LinphoneCoreListener linphoneCoreListener = new LinphoneCoreListener() {

        // Incremented on every registrationState callback, not only failures, and reset on
        // RegistrationOk.
        private int registrationFailedCount;

        @Override
        public void authInfoRequested(LinphoneCore lc, String realm,
                                      String username, String domain) {
            appendLogger("profiling", "LinphoneCoreListener authInfoRequested");
        }

        @Override
        public void infoReceived(LinphoneCore lc, LinphoneCall call,
                                 LinphoneInfoMessage info) {
            appendLogger("profiling", "LinphoneCoreListener infoReceived");

        }

        @Override
        public void callStatsUpdated(LinphoneCore lc, LinphoneCall call,
                                     LinphoneCallStats stats) {
            appendLogger("profiling", "LinphoneCoreListener callStatsUpdated");

            // Quality, bandwidth and loss rate go to the UI via the Bus; codec and jitter data go
            // to the call statistics.
            SipUICallStatsEvent ev = new SipUICallStatsEvent(call.getAverageQuality(), call.getCurrentQuality(), stats.getDownloadBandwidth(), stats.getSenderLossRate());
            Bus.getInstance().post(ev);
            PayloadType payloadAudio = call.getCurrentParamsCopy().getUsedAudioCodec();
            PayloadType payloadVideo = call.getCurrentParamsCopy().getUsedVideoCodec();
            if (payloadAudio != null)
                SipEventStateMachine.sipStatisticV2.setAudioCodec(payloadAudio.getMime(), payloadAudio.getRate());

            if (payloadVideo != null)
                SipEventStateMachine.sipStatisticV2.setVideoCodec(payloadVideo.getMime(), payloadVideo.getRate());
            // Jitter reads are wrapped separately so a missing stream, such as video on an audio
            // call, does not stop the other from being recorded.
            try {
                SipEventStateMachine.sipStatisticV2.setAudioJitter(call.getAudioStats().getJitterBufferSize(), call.getAudioStats().getSenderInterarrivalJitter(),
                        call.getAudioStats().getReceiverInterarrivalJitter());
            } catch (Exception ignored) {
            }

            try {
                SipEventStateMachine.sipStatisticV2.setVideoJitter(call.getVideoStats().getJitterBufferSize(), call.getVideoStats().getSenderInterarrivalJitter(),
                        call.getVideoStats().getReceiverInterarrivalJitter());
            } catch (Exception ignored) {
            }

        }

        @Override
        public void transferState(LinphoneCore lc, LinphoneCall call,
                                  LinphoneCall.State new_call_state) {
            appendLogger("profiling", "LinphoneCoreListener transferState");
        }

        @Override
        public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {

        }

        @Override
        public synchronized void callState(LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State state, String message) {

            appendLogger("profiling callstate", "LinphoneCoreListener callState " + state.toString());


            // Resets recording flags at the start of each incoming or outgoing call so state from
            // a previous call does not carry over.
            if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingInit) {
                RECORD_STATE = false;
                RECORD_STARTED = false;
            }

            // StreamsRunning can be reached more than once in a call, so recording is started or
            // stopped according to the current flags each time.
            if (state == LinphoneCall.State.StreamsRunning) {
                if (RECORD_STATE) {

                    call.startRecording();
                    RECORD_STARTED = true;
                    String info = String.format("%s: %s", dispatcher.getResources().getString(R.string.popup_recording_started), getRecordFileName());
                    App.getInstance().showToast(info);
                    App.log(TAG, info);
                } else if (!RECORD_STATE && RECORD_STARTED) {
                    call.stopRecording();
                }
            } else if (state == LinphoneCall.State.IncomingReceived) {
                // Incoming calls are answered at once with SRTP params; the record file is
                // attached only if it could be created.
                LinphoneCallParams param = lc.createCallParams(null);
                param.setMediaEnctyption(ENC_TYP);
                // Names are stamped to the second, so a second call within the same second finds
                // the file existing, createNewFile returns false and IO_RECORD_ERROR is set.
                filename = getRecordFileName();
                File file = new File(filename);


                try {
                    if (file.createNewFile()) {
                        param.setRecordFile(file.getAbsolutePath());
                        IO_RECORD_ERROR = false;
                    } else {
                        IO_RECORD_ERROR = true;
                        App.log(TAG, "CALL RECORDING WOULD NOT BE STARTED");
                    }
                } catch (IOException e) {
                    IO_RECORD_ERROR = true;
                    e.printStackTrace();
                    App.getInstance().showToast("RECORDING IO ERROR");
                    App.log(TAG, "CALL RECORDING  WOULD NOT BE STARTED DUE TO IOEXCEPTION: " + e.getMessage());
                } catch (Exception exc) {
                    IO_RECORD_ERROR = true;
                    exc.printStackTrace();
                }

            /* Take the call by itself */
                try {
                    if (param != null) {
                        lc.acceptCallWithParams(call, param);
                    } else {
                        lc.acceptCall(call);
                    }
                } catch (LinphoneCoreException e) {
                    App.log(SipHelper.class.getSimpleName(), " " + e.getMessage());
                    SenderCallUIEvent evt = new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_ERROR, null);
                    evt.setErrorTitle("SIP LinphoneCoreException");
                    evt.setErrorInfo(e.getMessage());
                    Bus.getInstance().post(evt);
                }
            } else if (state == LinphoneCall.State.Connected) {
                // Marks the call started, which is what allows updateRecord to act.
                IS_CALL_STARTED = true;
                Bus.getInstance().post(new SipUICallStarted());
            } else if (state == LinphoneCall.State.CallEnd) {
                // A zero-length record file means nothing was written, so it is removed at call
                // end.
                File file = new File(filename);
                if (file.exists() && file.length() == 0) {
                    if (file.delete())
                        App.log("linphone", "record file is empty and has been deleted");
                    else
                        App.log("linphone", "record file is, nevertheless it wasn't deleted");
                }
                SenderCallUIEvent event = new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_NORMAL, null, null);
                Bus.getInstance().post(event);
            } else if (state == LinphoneCall.State.Error) {
                appendLogger("profiling callstate", "LinphoneCoreListener callState Error");
                // Error state shows the error screen with the core's message as details.
                SenderCallUIEvent evt = new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_ERROR, null);
                evt.setErrorTitle("SIP core error raised");
                evt.setErrorInfo(message);
                Bus.getInstance().post(evt);
            } else if (state == LinphoneCall.State.CallReleased) {
               // Call ID and duration are read before TURN_OFF_SIP, which clears the worker flag
               // so the core is destroyed after this callback returns; the next call therefore
               // needs TURN_ON_SIP again.
               SipEventStateMachine.sipStatisticV2.setCallID(call.getCallLog().getCallId());
               SipEventStateMachine.sipStatisticV2.setCallDuration(call.getDuration());
                TURN_OFF_SIP();
                appendLogger("profiling callstate", "LinphoneCoreListener callState CallReleased");
                App.log(SipHelper.class.getSimpleName(), "Terminating the call");
                IS_CALL_STARTED = false;
            }

        }

        @Override
        public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state,
                                String message) {
            appendLogger("profiling", "LinphoneCoreListener globalState");

        }

        /**
         * registration state of the client with SIP;
         * on RegistrationFailed the registers are refreshed,
         * on RegistrationOk the attempt count is stored and reset
         */
        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,
                                      LinphoneCore.RegistrationState state, String smessage) {
            appendLogger("profiling", "LinphoneCoreListener registrationState");
            // The logged value is taken before the increment; e.g. Progress, Failed, Progress, Ok
            // raise it to 4, which is stored on Ok before reset to 0.
            appendLogger("registration attempt failed", "registrationFailedCount: " + registrationFailedCount++);
            if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                if (lc != null) {
                    // Retries at once on failure, with no delay or limit.
                    lc.refreshRegisters();
                }
            } else if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                SipEventStateMachine.sipStatisticV2.setRegCounter(registrationFailedCount);
                registrationFailedCount = 0;
            }
        }

        @Override
        public void configuringStatus(LinphoneCore lc,
                                      LinphoneCore.RemoteProvisioningState state, String message) {
            appendLogger("profiling", "LinphoneCoreListener configuringStatus");
        }

        @Override
        public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {

        }


        @Override
        public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf,
                                           String url) {
            appendLogger("profiling", "LinphoneCoreListener newSubscriptionRequest");
        }

        @Override
        public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {

        }

        @Override
        public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev,
                                             SubscriptionState state) {

        }

        @Override
        public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev,
                                        PublishState state) {

        }


        @Override
        @Deprecated
        public void show(LinphoneCore lc) {

        }


        @Override
        @Deprecated
        public void displayStatus(LinphoneCore lc, String message) {
            appendLogger("profiling", "LinphoneCoreListener displayStatus");
        }

        @Override
        @Deprecated
        public void displayMessage(LinphoneCore lc, String message) {
            appendLogger("profiling", "LinphoneCoreListener displayMessage");
        }

        @Override
        public void displayWarning(LinphoneCore lc, String message) {
            appendLogger("profiling", "LinphoneCoreListener displayWarning");
        }

        @Override
        public void fileTransferProgressIndication(LinphoneCore lc,
                                                   LinphoneChatMessage message, LinphoneContent content, int progress) {

        }


        @Override
        public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message,
                                     LinphoneContent content, byte[] buffer, int size) {

        }


        @Override
        public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message,
                                    LinphoneContent content, ByteBuffer buffer, int size) {
            return 0;
        }

        @Override
        public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr,
                                    LinphoneChatMessage message) {
            appendLogger("profiling", "LinphoneCoreListener messageReceived");
        }

        @Override
        public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
        }

        @Override
        public void notifyReceived(LinphoneCore lc, LinphoneEvent ev,
                                   String eventName, LinphoneContent content) {

        }

        @Override
        public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {

        }

        @Override
        public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status,
                                        int delay_ms, Object data) {

        }

        @Override
        public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {

        }

        @Override
        public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {

        }

    };
    /**
     * Used as the Context for broadcasts, resources and string lookups, and as the source of SIP
     * login requests.
     */
    private SrvDispatcher dispatcher;
    /**
     * Holds the SIP credentials and the auth flag that the registration steps poll.
     */
    private SharedPreferences pref;

    /**
     * Registers for three Bus event types, writes the certificate files and starts the worker, so
     * a core is being created even before TURN_ON_SIP.
     */
    public SipHelper(SrvDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        Bus.getInstance().register(this, SipCoreHardwareEvent.class.getSimpleName());
        Bus.getInstance().register(this, SipCoreHardwareVolume.class.getSimpleName());
        Bus.getInstance().register(this, SipCoreShutdown.class.getSimpleName());
        pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());


        /**
         * prepare certificates
         */
        File fDir = new File("/data/data/mobi.evvato.voice");
        // The certificate directory is recreated and refilled before the worker starts, since the
        // core points its root CA setting at it.
        if (fDir.exists()) {
            fDir.delete();
        }
        fDir.mkdirs();
        Tool.dumpFiletoDisk("/data/data/mobi.evvato.voice", "wildcard.pem");
        Tool.dumpFiletoDisk("/data/data/mobi.evvato.voice", "rootca.pem");
        Tool.dumpFiletoDisk("/data/data/mobi.evvato.voice", "linphone-dtls-default-identity.pem");

        // Starts the worker right away, so the core is created without waiting for TURN_ON_SIP.
        if (SIP_WORKER_THREAD == null) createNewWorkerThread();

    }

    /**
     * Unregisters from the Bus first so no event reaches the core while the call is ended and the
     * worker loop is stopped.
     */
    public void onDestroy() {
        App.log("linphone", "SipHelper onDestroy");
        busUnsubscribe();
        TERMINATE_ALL();
        TURN_OFF_SIP();
    }

    /**
     * Setting the alive flag before start() keeps an earlier shutdown from ending the new loop
     * immediately.
     */
    private void createNewWorkerThread() {
        appendLogger("profiling", "createNewWorkerThread()");
        if (SIP_WORKER_THREAD == null) {
            SIP_WORKER_THREAD = new Thread(sip_worker);
            SIP_WORKER_THREAD_ALIVE = true;
            SIP_WORKER_THREAD.start();
        } else {
            App.log(TAG, "createNewWorkerThread error -> thread already running");
        }
    }

    //------------------------------------------ call section

    /**
     * SIP registration process
     */
    private void PREPARE_CERDENTIALS() {
        // Runs on the caller's thread and can block while credentials and the core are awaited.
        appendLogger("profiling", "PREPARE_CERDENTIALS()");
        _checkRegistration();
    }


    /**
     * method terminates ongoing call,
     * if any.
     */
    public void TERMINATE_ALL() {
        // Does nothing when there is no current call.
        appendLogger("profiling", "TERMINATE_ALL()");
        terminateCall(getCurentCall());
    }

    /**
     * something like manual kickstart
     */
    public void TURN_ON_SIP() {
        // Starts bandwidth sampling and the connectivity receiver before registration, then blocks
        // in _checkRegistration until credentials and the core are ready or the wait gives up.
        ConnectionClassManager.getInstance().register(this);
        DeviceBandwidthSampler.getInstance().startSampling();
        appendLogger("profiling", "TURN_ON_SIP()");
        Tool.subscribeBroadcast(dispatcher, connectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PREPARE_CERDENTIALS();
    }

    /**
     * Terminates the current call, stops the iterate() loop of the worker thread
     * and unsubscribes from connectivity changes.
     */
    public void TURN_OFF_SIP() {
        // Does not wait for the worker; the core is unregistered and destroyed later on the worker
        // thread.
        DeviceBandwidthSampler.getInstance().stopSampling();
        ConnectionClassManager.getInstance().remove(this);
        appendLogger("profiling", "TURN_OFF_SIP()");
        terminateCall(getCurentCall());
        SIP_WORKER_THREAD_ALIVE = false;
        Tool.unsubscribeBroadcast(dispatcher, connectivityChangedReceiver);
    }

    /**
     * RuntimeException is caught because the worker may destroy the core between the null check
     * and the call; the result is then null.
     */
    private synchronized LinphoneCall getCurentCall() {
        LinphoneCall call = null;
        try {
            if (lc != null) call = lc.getCurrentCall();
        } catch (RuntimeException e) {
            App.log("linphone", "getCurentCall: linphone core might be destroyed by time accessing it");
        }
        return call;
    }

    /**
     * Null calls and a missing core are ignored, and runtime errors from a core being torn down
     * are only logged.
     */
    private synchronized void terminateCall(LinphoneCall call) {
        try {
            if (call != null) {
                if (lc != null) lc.terminateCall(call);
            }
        } catch (RuntimeException e) {
            App.log("linphone", "terminateCall: linphone core might be destroyed by time accessing it");
        }
    }

    /**
     * Every message goes both to the app log and to the Tool log.
     */
    private void appendLogger(String tag, String message) {
        App.log(tag, message);
        Tool.addToLog(tag + " " + message);

    }

    /**
     * Counts entries named cpu0 to cpu9 under the sysfs CPU directory; e.g. cpu0 to cpu7 give 8,
     * while cpu10 would not match the single-digit pattern.
     */
    private int getNumOfCores() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }
        int i = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            // If the listing fails, the exception is caught and the fallback of 1 is kept.
            i = files.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Blocking HTTP request that returns only the first line of the response body.
     */
    public String getIpMyAddress() throws IOException {
        URL myIP = new URL("http://checkip.amazonaws.com");
        BufferedReader in = new BufferedReader(new InputStreamReader(myIP.openStream()));
        return in.readLine();
    }

    /**
     * Requires the factory and core to exist. With a record file, the call uses SRTP params, the
     * video flag, the file and a custom header holding the stored password; without one, a plain
     * invite is sent.
     */
    public synchronized void makeCall(final String name) {
        appendLogger("profiling", "makeCall()");
        try {

            LinphoneCallParams param = null;
            LinphoneAddress address = mLcFactory.createLinphoneAddress("sip:" + name + "@" + SERVER_URL);
            // Same transport, port and domain as the registration identity.
            address.setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
            address.setPort(5061);
            address.setDomain(SERVER_URL);
            filename = getRecordFileName();
            final File recordFile = new File(filename);
            try {
                if (recordFile.createNewFile()) {
                    param = lc.createCallParams(null);
                    param.setMediaEnctyption(ENC_TYP);
                    param.setVideoEnabled(IS_VIDEO_SUPPORTED);
                    param.setRecordFile(recordFile.getAbsolutePath());
                    IO_RECORD_ERROR = false;
                } else {
                    IO_RECORD_ERROR = true;
                    App.log("make call raw action", "CALL RECORDING WOULD NOT BE STARTED");
                }
            } catch (IOException e) {
                IO_RECORD_ERROR = true;
                e.printStackTrace();
                App.getInstance().showToast("RECORDING WOULD NOT BE STARTED: " + e.getMessage());
                App.log("make call raw action", "CALL RECORDING  WOULD NOT BE STARTED DUE TO IOEXCEPTION: " + e.getMessage());
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            if (param == null) {
                lc.invite(address);
            } else {
                String sPass = pref.getString("sip_password", null);
                if (sPass == null) {
                    // Fixed text sent when no password is stored, so the header is always present
                    // on the params branch.
                    sPass = "=\\ password is NULL";
                }
                param.addCustomHeader("X-sender-Token", sPass);
                lc.inviteAddressWithParams(address, param);
            }

        } catch (LinphoneCoreException e) {
            // Only LinphoneCoreException is caught here; it is logged without any UI event.
            App.log(SipHelper.class.getSimpleName(), "Invalid sip address: " + name + ". " + e.getMessage());
        }
        App.log("makeCall name " + name);
    }

    /**
     * Only logs.
     */
    public void waitCall(String name) {
        appendLogger("profiling", "waitCall()");
    }


    /**
     * method checks if client is registered in SIP
     * if not - it registers
     */
    private synchronized void _checkRegistration() {
        // Ensures a worker exists, waits for credentials, then either builds the auth info and
        // proxy config or re-enables registration on the existing default config.
        appendLogger("profiling", "_checkRegistration()");
        if (SIP_WORKER_THREAD == null) {
            createNewWorkerThread();
        }
        String sipPass = pref.getString("sip_password", null);
        String sipLogin = pref.getString("sip_login", null);
        // Polls every 250 ms; a missing login triggers a login request, a present login with a
        // missing password only counts an attempt; once counter exceeds attempt_timeout (10) the
        // method returns without registering.
        if ((sipLogin == null) || (sipPass == null)) {
            while ((sipLogin == null) || (sipPass == null)) {
                try {
                    Thread.sleep(250);
                    App.log("registration process", "sip thread is alive");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sipPass = pref.getString("sip_password", null);
                sipLogin = pref.getString("sip_login", null);

                if (counter > attempt_timeout) {
                    App.log("registration process", "\nregistration process has been cancelled!\n");
                    return;
                }

                if (sipLogin == null) {
                    _sendGetMyLoginRequest();  // obtaining sip login if it is not yet available
                } else {
                    App.log("registration process", "login is null but shouldn't be -> login is null -> error");
                    counter++;
                }
            }
        }
        try {

            if (mProxyCfg == null) {
                String addressUri = "sip:" + sipLogin + "@" + SERVER_URL;
                // Waits with no bound for the worker to set the factory.
                if (mLcFactory == null) {
                    while (mLcFactory == null) {
                        try {
                            Thread.sleep(100);
                            App.log("registration process" + "mLc runtime exception", "mLC: i am not ready yet");
                        } catch (InterruptedException e) {
                            App.log(e.getMessage());
                        }
                    }
                }
                LinphoneAddress address = mLcFactory.createLinphoneAddress(addressUri);
                address.setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
                address.setPort(5061);
                address.setDomain(SERVER_URL);
                // Bounded wait for the core: about 52 passes of 100 ms, then the method returns
                // without registering.
                if (lc == null) {
                    int localCounter = 0;
                    while (lc == null) {
                        try {
                            Thread.sleep(100);
                            App.log("registration process" + "mLc runtime exception", "LC: i am not ready yet");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // core creation failed (the worker posts HIDE_SCREEN_ERROR), bounded wait
                        if (localCounter++ > 50) return;
                    }
                }
                App.log("registration process" + "mLc runtime exception", "LC: i am ready");
                // Domain is passed as both realm and domain of the credentials.
                LinphoneAuthInfo auInfo = mLcFactory.createAuthInfo(address.getUserName(), sipPass, address.getDomain(), address.getDomain());

                lc.addAuthInfo(auInfo);
                // Registration is enabled on creation and expires after 2000 seconds.
                mProxyCfg = lc.createProxyConfig(addressUri, address.getDomain(), null, true);
                mProxyCfg.edit();
                mProxyCfg.setExpires(2000);
                lc.addProxyConfig(mProxyCfg);
                // Made default so the re-enable branch and the worker's shutdown can reach it
                // through getDefaultProxyConfig().
                lc.setDefaultProxyConfig(mProxyCfg);
            } else {
                /*
                 * lc.getDefaultProxyConfig() could return null
                 * and without mProxyCfg this could be possible
                 * */
                lc.getDefaultProxyConfig().edit();
                // Re-enables registration that the worker's shutdown may have disabled.
                lc.getDefaultProxyConfig().enableRegister(true);
                lc.getDefaultProxyConfig().done();
            }

            App.log("registration process", "Reg created");
        } catch (LinphoneCoreException e) {
            App.log("registration process", "Invalid user address: " + sipLogin + ". " + e.getMessage());
            SenderCallUIEvent evt = new SenderCallUIEvent(SenderCallUIEvent.HIDE_SCREEN_ERROR, null);
            evt.setErrorTitle("SIP LinphoneCoreException");
            evt.setErrorInfo(e.getMessage());
            Bus.getInstance().post(evt);

        } catch (final RuntimeException exc) {
            App.log("registration process", "RuntimeException: " + exc.getMessage());
            throw new RuntimeException(exc);
        }

    }

    /**
     * Requests the login only when the is_auth preference is set; each call adds to counter, and
     * past attempt_timeout SIP is turned off instead.
     */
    private void _sendGetMyLoginRequest() {
        appendLogger("profiling", "    private void _sendGetMyLoginRequest() {\n" +
                "()");
        if (pref.getBoolean("is_auth", false)) {
            App.log(SrvDispatcher.class.getSimpleName(), "_sendGetMyLoginRequest request sent");
            if (counter++ > attempt_timeout) {
                TURN_OFF_SIP();
            } else {

                // Answer arrives asynchronously; the polling loop in _checkRegistration picks the
                // stored login up on a later pass.
                dispatcher.getSipLogin(null,
                        new ChatFacade.SipLoginListener() {

                            @Override
                            public void onSuccess(String[] logins) {
                                // An empty first login is not stored, so the loop keeps requesting
                                // it.
                                if (logins[0].length() == 0) {
                                    App.log(SipHelper.TAG + "send my login request", "not found self sip login -> should try again");
                                } else {
                                    App.log(SipHelper.TAG + "send my login request", "sLOgin is " + logins[0]);
                                    // commit() writes synchronously, so the next preference read
                                    // on the polling thread sees the value.
                                    pref.edit().putString("sip_login", logins[0]).commit();

                                }
                            }

                            @Override
                            public void onError(Exception e, String message) {
                                App.track(message, e);
                            }
                        });
            }
        } else {
            App.log(SipHelper.TAG + "send my login request", "_sendGetMyLoginRequest pref.getBoolean(App.PROP_IS_AUTH, false) is false");
            counter++;

        }

    }

    private void busSubscribe() {
    }

    private void busUnsubscribe() {
        // Removes this subscriber from every event type it was registered for.
        Bus.getInstance().unregister(this);
    }

    /**
     * Hardware codes: 0 mute, 1 unmute, 2 stop recording, 3 start recording, 4 speaker off, 5
     * speaker on. Volume codes: 0 step up, 1 step down, 2 and 3 set gain from a percentage.
     * Hardware and volume events assume a core exists.
     */
    @Override
    public synchronized void onEvent(final Bus.Event event) {
        appendLogger("profiling", "onEvent(final Bus.Event event)");
        if (event instanceof SipCoreShutdown) {
            SIP_WORKER_THREAD_ALIVE = false;
        } else if (event instanceof SipCoreHardwareEvent) {

            int type = ((SipCoreHardwareEvent) event).getEvent_type();
            if (type == 0) {
                micMuteSetState(true);
            } else if (type == 1) {
                micMuteSetState(false);
            } else if (type == 4) {
                lc.enableSpeaker(false);
            } else if (type == 5) {
                lc.enableSpeaker(true);
            } else if (type == 2) {
                updateRecord(false);
            } else if (type == 3) {
                updateRecord(true);
            }

        } else if (event instanceof SipCoreHardwareVolume) {
            int type = ((SipCoreHardwareVolume) event).getType();
            if (type == 0) {
                speakerPlaybackGainUp();
            } else if (type == 1) {
                speakerPlaybackGainDown();
            } else if (type == 2) {
                applySpeakerLevel(((SipCoreHardwareVolume) event).getPercentage());
            } else if (type == 3) {
                applySpeakerLevelSilent(((SipCoreHardwareVolume) event).getPercentage());
            }
        } else if (event instanceof SipUICallStatsEvent) {
            App.log(TAG, ((SipUICallStatsEvent) event).getStats());
            App.log("connection bandwidth", "SipUICallStatsEvent connection quality: " + ConnectionClassManager.getInstance().getCurrentBandwidthQuality());
            App.log("connection bandwidth", "SipUICallStatsEvent kbits/sec: " + ConnectionClassManager.getInstance().getDownloadKBitsPerSecond());


        } else if (event instanceof SipCoreTerminateAll) {
            // Ends the current call directly on the core, and only when a core and a call exist.
            if (lc != null) {
                LinphoneCall call = getCurentCall();
                if (call != null) lc.terminateCall(call);
            }
        }
    }

    /**
     * Acts only after Connected; a record file error blocks starting and is reported with a toast
     * instead.
     */
    private void updateRecord(boolean isRecord) {
        appendLogger("profiling", "updateRecord(boolean isRecord)");
        if (IS_CALL_STARTED) {
            if (IO_RECORD_ERROR) {
                App.getInstance().showToast("Rec file IO ERROR");
            } else if (isRecord) {
                getCurentCall().startRecording();
                App.getInstance().showToast(dispatcher.getString(R.string.popup_recording_started) + filename);
            } else {
                getCurentCall().stopRecording();
            }
        }
    }

    /**
     * Steps down by 10 and clamps at VOLUME_MIN; e.g. from 0 one step gives -10, clamped to -6.
     */
    synchronized void speakerPlaybackGainDown() {
        appendLogger("profiling", "LinphoneCoreListener  speakerPlaybackGainDown");
        currentSpeakerVolumeDivision -= 10;
        if (currentSpeakerVolumeDivision < VOLUME_MIN) {
            currentSpeakerVolumeDivision = VOLUME_MIN;
        }
        applySpeakerLevel();
    }

    private void applySpeakerLevel(int perc)
    {
        lc.setPlaybackGain(get_dB_gain_level(perc));
    }
    private void applySpeakerLevelSilent(int perc){
        lc.setPlaybackGain(get_dB_gain_level(perc));
    }

    /**
     * Maps 0–100 percent linearly onto [VOLUME_MIN, VOLUME_MAX]; with -6..6, 50 percent gives
     * 12/100 × 50 − 6 = 0 dB, and with -6..16 it gives 22/100 × 50 − 6 = 5 dB.
     */
    private float get_dB_gain_level(int perc)
    {
        return ((VOLUME_MAX-VOLUME_MIN)/100f) * perc + VOLUME_MIN;
    }
    @Deprecated
    private void applySpeakerLevel() {
        appendLogger("profiling", "LinphoneCoreListener applySpeakerLevel");
        // Play level and playback gain both follow the current division.
        lc.setPlayLevel(currentSpeakerVolumeDivision);
        lc.setPlaybackGain(speakerPlaybackBaseGain + currentSpeakerVolumeDivision * VOLUME_UNIT);
    }

    /**
     * Steps up by 10 and clamps at VOLUME_MAX, so from 0 a single step reaches the maximum.
     */
    synchronized void speakerPlaybackGainUp() {
        currentSpeakerVolumeDivision += 10;
        if (currentSpeakerVolumeDivision > VOLUME_MAX) {
            currentSpeakerVolumeDivision = VOLUME_MAX;
        }
        applySpeakerLevel();
    }

    void micMuteSetState(boolean mute) {
        App.log(TAG, "mic mute: " + mute);
        // Needs an existing core.
        lc.muteMic(mute);
    }

    /**
     * Timestamp is to the second, so each core start within a new second gets its own folder.
     */
    public static String getLogFolderName() {
        String answer = LOG_COLLECTION_PATH;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        answer += "/sip_core_log_" + df.format(new Date());
        return answer;
    }

    /**
     * Names differ only by second; two calls in the same second share a name.
     */
    public static String getRecordFileName() {
        String answer = RECORDS_HOLDER_PATH;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        answer += "/rec_" + df.format(new Date()) + ".WAV";
        return answer;
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality connectionQuality) {
        // Bandwidth quality changes are only logged.
        App.log("linphone connection bandwidth", "onBandwidthStateChange connection quality: " + connectionQuality);
    }
}
