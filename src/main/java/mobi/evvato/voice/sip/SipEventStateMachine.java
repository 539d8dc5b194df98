/*
 * Coordinates one voice call at a time between server signaling, the SIP stack and the dialer
 * screen. Bus events arrive at onEvent. A RING or the call button claims the line through
 * addDialog, records CALL_TYPE, stores a deferred runnable and switches on the SIP user agent. A
 * successful SipCoreRegResult then runs that runnable on TManager, which either sends the
 * call-start signal or opens the incoming screen. Accepted and confirmed signaling events pass the
 * remote SIP login to processSipCall, which dials or waits depending on CALL_TYPE and
 * IS_CALL_DIRECTION_INVERTED. The busy counter, active user id and sipStatisticV2 are static.
 */
package mobi.evvato.voice.sip;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvato.library.ChatFacade;

import mobi.evvato.voice.AcDialer2;
import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.R;
import mobi.evvato.voice.SrvDispatcher;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.GetUserInfoResponse;
import mobi.evvato.voice.events.sip.SenderCallSignalingEvent;
import mobi.evvato.voice.events.sip.SenderCallSipCoreEvent;
import mobi.evvato.voice.events.sip.SenderCallUIEvent;
import mobi.evvato.voice.events.sip.SipCoreRegResult;
import mobi.evvato.voice.events.sip.SipUICallStarted;
import mobi.evvato.voice.events.sip.SipUICallStatsEvent;
import mobi.evvato.voice.events.sip.SipUIHideScreenEvent;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.TManager;

/**
 * Singleton that drives one call at a time from bus events. RING (incoming) or
 * SHOW_SCREEN_OUTCOMING (outgoing) claims the line, a successful SIP registration runs the
 * deferred step, and CLOSE, HIDE_SCREEN_NORMAL or onDestroy releases the line. onEvent is
 * synchronized, so these state changes never interleave.
 */
public class SipEventStateMachine implements Bus.Subscriber {

    public static final String TAG = SipEventStateMachine.class.getSimpleName();
    /**
     * Set by the constructor and used as the Context for intents, preferences and broadcasts, and
     * also as the sender of every callStart, callStop and callAccepted message.
     */
    private static SrvDispatcher dispatcher;
    /**
     * Set by init and cleared by onDestroy, so an init after onDestroy builds a fresh machine that
     * registers on the bus again.
     */
    private static SipEventStateMachine instance;
    private DbHelper dbHelper;

    /**
     * Read only in processSipCall. When false, the initiator dials the SIP call and the consumer
     * waits for it; when true, the two roles swap.
     */
    public static boolean IS_CALL_DIRECTION_INVERTED = false;
    private static boolean IS_DEBUG = false;

    /**
     * Busy counter: addDialog increments it and clearActiveDialogNum resets it to 0. Any value
     * above zero counts as busy. It is static so IS_USER_BUSY works without an instance.
     */
    private static int activeDialogCount = 0;
    /**
     * User id of the claimed call. Incoming CLOSE events and user-info responses are matched
     * against it. It starts as "" and is reset to "--".
     */
    private static String ACTIVE_USER_UDID = "";
    private static String ACTIVE_USER_DID = "";

    /**
     * Outgoing deferred step. It is created on SHOW_SCREEN_OUTCOMING and run only after
     * registration succeeds.
     */
    private SipSenderInviteRunnable sipSenderInviteRunnable;
    /**
     * Incoming deferred step. It is created on RING and run only after registration succeeds.
     */
    private SipInvertedCall sipSenderInvertedCall;

    /**
     * "-1" means no call. RING sets consumer, the outgoing button sets initiator, and a matched
     * CLOSE or HIDE_SCREEN_NORMAL resets it.
     */
    private String CALL_TYPE = "-1";
    private static final String CALL_TYPE_CONSUMER = "CALL_TYPE_CONSUMER";
    private static final String CALL_TYPE_INITIATOR = "CALL_TYPE_INITIATOR";
    private SipHelper sipHelper;

    /**
     * Replaced with a new object each time a call claims the line. Call-started and stats events
     * write into whichever object is current.
     */
    public static SipStatisticV2 sipStatisticV2;
    /**
     * Set by SipUICallStarted and consumed by HIDE_SCREEN_NORMAL, which schedules the feedback
     * dialog only when it is true.
     */
    boolean IS_CALL_STARTED;

    /**
     * Returns null before init and after onDestroy.
     */
    public static SipEventStateMachine getInstance() {
        App.log("linphone", "SipEventStateMachine getInstance()");
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls ignore srvDispatcher and return the existing one.
     */
    public static SipEventStateMachine init(SrvDispatcher srvDispatcher) {
        App.log("linphone", "SipEventStateMachine init(SrvDispatcher srvDispatcher)");
        if (instance == null)
            instance = new SipEventStateMachine(srvDispatcher);
        return instance;
    }

    /**
     * Subscribes to seven event types by simple class name; onEvent receives only these. The
     * SipHelper built here is released in onDestroy.
     */
    private SipEventStateMachine(SrvDispatcher srvDispatcher) {
        Bus.getInstance().register(this, SenderCallUIEvent.class.getSimpleName());
        Bus.getInstance().register(this, SenderCallSignalingEvent.class.getSimpleName());
        Bus.getInstance().register(this, SenderCallSipCoreEvent.class.getSimpleName());
        Bus.getInstance().register(this, SipUICallStatsEvent.class.getSimpleName());
        Bus.getInstance().register(this, GetUserInfoResponse.class.getSimpleName());
        Bus.getInstance().register(this, SipCoreRegResult.class.getSimpleName());
        Bus.getInstance().register(this, SipUICallStarted.class.getSimpleName());
        dispatcher = srvDispatcher;
        dbHelper = DbHelper.getInstance();
        sipHelper = new SipHelper(srvDispatcher);
    }

    /**
     * Callers invoke this only when the line is free, so the count goes from 0 to 1 and the user
     * id is replaced.
     */
    private void addDialog(ChatUser user) {
        activeDialogCount++;
        ACTIVE_USER_UDID = user.getUserId();
    }

    /**
     * Frees the line whatever the count was, so checkDialog is false again afterwards.
     */
    private void clearActiveDialogNum() {
        activeDialogCount = 0;
        ACTIVE_USER_UDID = "--";
    }

    /**
     * Gives null while the line is free, so callers never see an id left over from an ended call.
     */
    public String getActiveUserUdid() {
        return IS_USER_BUSY() ? ACTIVE_USER_UDID : null;
    }


    @Deprecated
    public static boolean IS_USER_BUSY() {
        return activeDialogCount > 0;
    }

    /**
     * Same as IS_USER_BUSY; the RING and outgoing handlers use it to refuse a second call.
     */
    private boolean checkDialog() {
        return IS_USER_BUSY();
    }

    /**
     * Unregisters first so no event arrives during teardown. Then a stop goes out for whatever
     * user is recorded, which is "" if no call ever started, the line is freed and the screen
     * hidden.
     */
    public void onDestroy() {
        App.log("linphone", "SipEventStateMachine onDestroy");
        Bus.getInstance().unregister(this);
        instance = null;
        hideNotification();
        App.log("linphone", "onDestroy hideNotification");
        sendCallCloseRaw(ACTIVE_USER_UDID);
        App.log("linphone", "onDestroy sendCallCloseRaw");
        clearActiveDialogNum();
        hideScreen();
        // Guarded because sipHelper is set to null just below.
        if (sipHelper != null)
            sipHelper.onDestroy();
        sipHelper = null;
    }

    /**
     * The SIP login is stored on the user so the dialer gets it inside the CHAT_USER_KEY extra.
     * The action string marks the launch as incoming. NEW_TASK allows the start from the
     * dispatcher context, and NO_HISTORY keeps the dialer off the back stack once it is left.
     */
    private void showScreenIncoming(ChatUser user, String sip) {
        user.setSipLogin(sip);

        final Intent i = new Intent(dispatcher, AcDialer2.class);
        i.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);

        i.setAction("mobi.evvato.start.incoming.call");
        i.putExtra("CHAT_USER_KEY", user);
        dispatcher.startActivity(i);
    }

    /**
     * Same launch as the incoming screen, with the outgoing action and BROUGHT_TO_FRONT added.
     */
    private void showScreenOutcoming(ChatUser user) {
        final Intent i = new Intent(dispatcher, AcDialer2.class);
        i.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        i.setAction("mobi.evvato.start.outcoming.call");
        i.putExtra("CHAT_USER_KEY", user);
        dispatcher.startActivity(i);
    }

    /**
     * The screen is closed only through the bus; this class holds no reference to the dialer
     * activity.
     */
    private void hideScreen() {
        Bus.getInstance().post(new SipUIHideScreenEvent());
    }

    /**
     * Replies to the caller with reason "busy" and no device id, addressed to the remote user id
     * from the event.
     */
    private void sendUserIsBusy(SenderCallSignalingEvent event) {
        String uid = event.getRemUserId();
        dispatcher.callStop(uid, null, "busy", sendMsgListener);
    }

    /**
     * Uses the event's uid and remote device id, unlike sendUserIsBusy, which uses the remote user
     * id.
     */
    private void sendCallClose(SenderCallSignalingEvent event) {
        hideNotification();
        String uid = event.getUid();
        String did = event.getRemDevId();
        dispatcher.callStop(uid, did, "manual", sendMsgListener);
    }

    /**
     * Sends with an empty device id. A null uid is only logged and is still passed to callStop.
     */
    public void sendCallCloseRaw(String uid) {
        hideNotification();
        if (uid == null) {
            App.log(TAG, "sendCallCloseRaw uid == null -> check ACTIVE_USER_UDID field write access");
        }
        dispatcher.callStop(uid, "", "manual", sendMsgListener);
    }

    /**
     * Acknowledges the call to the remote user and device before processSipCall sets up the SIP
     * leg.
     */
    private void sendAccepted(SenderCallSignalingEvent event) {
        String uid = event.getUid();
        String did = event.getRemDevId();
        dispatcher.callAccepted(uid, did, sendMsgListener);
    }

    /**
     * Asks music players that listen for the music-service command to pause, then sends the
     * call-start signal to the chosen user.
     */
    private void sendSenderInvite(SenderCallUIEvent event) {
        final Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        dispatcher.sendBroadcast(i);

        dispatcher.callStart(event.getChatUser().getUserId(), sendMsgListener);
    }

    /**
     * The deferred runnable stored just before this call waits for the SipCoreRegResult event that
     * follows registration.
     */
    private void prepareSipUA() {
        sipHelper.TURN_ON_SIP();
    }

    /**
     * Example: an initiator with the flag false calls makeCall(sip), and a consumer with the flag
     * false calls waitSipCall(sip). With CALL_TYPE "-1" neither branch matches, so an accepted or
     * confirmed event after the call ended starts nothing.
     */
    private void processSipCall(String sip) {

        if (CALL_TYPE.equals(CALL_TYPE_INITIATOR)) {

            if (IS_CALL_DIRECTION_INVERTED) {
                waitSipCall(sip);
            } else {
                makeCall(sip);
            }
        } else if (CALL_TYPE.equals(CALL_TYPE_CONSUMER)) {

            if (IS_CALL_DIRECTION_INVERTED) {
                makeCall(sip);
            } else {
                waitSipCall(sip);
            }
        }

    }

    /**
     * The toast appears only when IS_DEBUG is set; the SIP call goes through sipHelper either way.
     */
    private void makeCall(String remote) {
        if (IS_DEBUG)
            App.getInstance().showToast("calling to " + remote);
        sipHelper.makeCall(remote);
    }

    private void waitSipCall(String remote) {
        if (IS_DEBUG)
            App.getInstance().showToast("waiting for " + remote);
        sipHelper.waitCall(remote);
    }

    /**
     * Ends every SIP call held by sipHelper, not a single dialog.
     */
    private void stopSipCall() {
        if (IS_DEBUG)
            App.getInstance().showToast("stop sip call");
        sipHelper.TERMINATE_ALL();
    }

    /**
     * isIncoming selects the incoming or outgoing form of the status-bar call entry.
     */
    private void showNotification(ChatUser user, boolean isIncoming) {
        NotificatorSip.showCallInStatusBar(dispatcher, user, isIncoming);
    }

    private void hideNotification() {
        NotificatorSip.hideCallInStatusBar(dispatcher);
    }

    @Override
    synchronized public void onEvent(Bus.Event e) {
        App.log("SipEventStateMachine handle event " + e.getClass().getSimpleName());

        if (e instanceof SipUICallStarted) {
            IS_CALL_STARTED = true;
            // Marks the start time on the statistics object of the current call.
            sipStatisticV2.setCallTimestamp();

        } else if (e instanceof SipUICallStatsEvent) {
            final float averageQ = ((SipUICallStatsEvent) e).getAvQuality();
            final float packetLoss = ((SipUICallStatsEvent) e).getPackageLoss();

            sipStatisticV2.setQualityRTP(averageQ);
            sipStatisticV2.framesDetected();

            // Loss is recorded only above 0.1: at 0.05 only frames are counted, while at 0.25 the
            // loss is recorded as well. Exactly 0.1 is not recorded.
            if (packetLoss > 0.1f)
                sipStatisticV2.pacakgeLossDetected(packetLoss);

        } else if (e instanceof SipCoreRegResult) {

            // On success the role picks the deferred step: a consumer shows the incoming screen,
            // an initiator sends the call-start signal. A failure is only logged, and the line
            // stays claimed.
            if (((SipCoreRegResult) e).isSuccessfull()) {
                App.log(TAG + " new registrar scheme", "register OK");
                if (CALL_TYPE.equals(CALL_TYPE_CONSUMER)) {
                    TManager.getInstance().exec(sipSenderInvertedCall);
                } else if (CALL_TYPE.equals(CALL_TYPE_INITIATOR)) {
                    TManager.getInstance().exec(sipSenderInviteRunnable);
                }
            } else {
                App.log(TAG + " new registrar scheme", "register FAILED");
            }
        }

        // This starts a new if chain, not an else-if, so events from the first group also pass
        // through these checks and match none of them.
        if (e instanceof GetUserInfoResponse) {

            if (IS_USER_BUSY())
                if (!((GetUserInfoResponse) e).getUser().getUserId().equals(ACTIVE_USER_UDID)) {
                    App.log("unknown user", " it is not our user");
                } else {
                    // The notification is shown only while the line is busy and the response names
                    // the active user. It is marked incoming when this side is the consumer.
                    showNotification(((GetUserInfoResponse) e).getUser(), CALL_TYPE.equals(CALL_TYPE_CONSUMER));

                }
        } else if (e instanceof SenderCallSignalingEvent) {
            SenderCallSignalingEvent event = (SenderCallSignalingEvent) e;

            String rsid = event.getRemSipLogin();
            String ruid = event.getRemUserId();
            String rdid = event.getRemDevId();

            if (event.getEventType().equals(SenderCallSignalingEvent.SENDER_EVENT_TYPE_CLOSE)) {

                // A CLOSE that names another user leaves the line, screen and call type untouched.
                if (!event.getRemUserId().equals(ACTIVE_USER_UDID)) {
                    App.log("sip sender", "SOMEONE JUST TRIED TRIED TO DROP YOUR CALL");
                } else {

                    hideNotification();
                    hideScreen();
                    clearActiveDialogNum();

                    if (event.getCloseType().equals(SenderCallSignalingEvent.SENDER_CLOSE_TYPE_BUSY)) {
                        App.log("sip sender", "SENDER_CLOSE_TYPE_BUSY -> return");

                        // The busy toast must run on the UI thread of the current activity; with
                        // none it is skipped.
                        if (App.getInstance().getCurrentActivity() != null)
                            App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.user_busy), Toast.LENGTH_LONG).show();
                                }
                            });
                    } else if (!event.getCloseType().equals(SenderCallSignalingEvent.SENDER_CLOSE_TYPE_FROME_COMET)) {
                        App.log("sip sender", "SENDER_CLOSE_TYPE_BUSY clearActiveDialogNum hideNotification hideScreen");
                        sendCallClose(event);
                    } else if (!event.getCloseType().equals(SenderCallSignalingEvent.SENDER_CLOSE_TYPE_DECLINED)) {
                        App.log("sip sender", "SENDER_CLOSE_TYPE_DECLINED clearActiveDialogNum hideNotification hideScreen");
                        stopSipCall();
                    } else if (!event.getCloseType().equals(SenderCallSignalingEvent.SENDER_CLOSE_TYPE_MANUAL)) {
                        App.log("sip sender", "SENDER_CLOSE_TYPE_DECLINED clearActiveDialogNum hideNotification hideScreen");
                        sendCallClose(event);
                        stopSipCall();
                    }
                    // Reset after every matched close, so a later registration result or
                    // confirmation starts nothing.
                    CALL_TYPE = "-1";
                }

            } else if (event.getEventType().equals(SenderCallSignalingEvent.SENDER_EVENT_TYPE_INTERNAL_ACCEPTED)) {
                sendAccepted(event);
                // rsid is the remote SIP login; processSipCall decides from it whether this side
                // dials or waits.
                processSipCall(rsid);
            } else if (event.getEventType().equals(SenderCallSignalingEvent.SENDER_EVENT_TYPE_RING)) {
                App.log("sip sender", "SenderCallSignalingEvent.SENDER_EVENT_TYPE_RING");
                App.log("sip sender", "IS_USER_BUSY " + IS_USER_BUSY());
                App.log("sip sender", "checkDialog " + checkDialog());

                // RING on a free line: new statistics marked incoming, the line is claimed, and
                // the incoming screen is deferred until registration succeeds. On a busy line, or
                // when calls are accepted from contacts only and the caller is not one, the caller
                // gets a "busy" stop instead.
                if (!checkDialog() && (!"contacts".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(dispatcher).getString("accept_calls", "all"))
                        || dbHelper.findChatUserById(ruid, true, 103) != null)) {

                    sipStatisticV2 = new SipStatisticV2(App.getInstance());
                    sipStatisticV2.setCallDirection(true);

                    // Unknown callers get a placeholder user, so the incoming screen can still
                    // open.
                    ChatUser u = getChatUser(ruid);
                    u.setSipLogin(rsid);

                    addDialog(u);
                    sipSenderInvertedCall = new SipInvertedCall(u, rsid);

                    // Set before prepareSipUA so that the registration result finds the consumer
                    // role.
                    CALL_TYPE = CALL_TYPE_CONSUMER;
                    prepareSipUA();

                    //pause music
                    final Intent i = new Intent("com.android.music.musicservicecommand");
                    i.putExtra("command", "pause");
                    dispatcher.sendBroadcast(i);

                } else {
                    sendUserIsBusy(event);
                }
            } else if (event.getEventType().equals(SenderCallSignalingEvent.SENDER_EVENT_TYPE_RUN)) {
                // A confirmed run starts the SIP leg. A hide-screen run closes the screen and
                // notification but keeps the line claimed.
                if (event.getRunType().equals(SenderCallSignalingEvent.SENDER_RUN_TYPE_CONFIRMED)) {
                    processSipCall(rsid);
                } else if (event.getRunType().equals(SenderCallSignalingEvent.SENDER_RUN_TYPE_HIDE_SCREEN)) {
                    hideNotification();
                    hideScreen();
                }
            }
        } else if (e instanceof SenderCallUIEvent) {
            SenderCallUIEvent event = (SenderCallUIEvent) e;
            ChatUser user = event.getChatUser();

            if (event.getEventType().equals(SenderCallUIEvent.SHOW_SCREEN_INCOMING)) {
                // nothing to do here

            } else if (event.getEventType().equals(SenderCallUIEvent.SHOW_SCREEN_OUTCOMING)) {
                //when we pressed button CALL
                if (!checkDialog()) {
                    // Set before prepareSipUA so that the registration result finds the initiator
                    // role.
                    CALL_TYPE = CALL_TYPE_INITIATOR;

                    sipStatisticV2 = new SipStatisticV2(App.getInstance());
                    sipStatisticV2.setCallDirection(false);

                    addDialog(user);
                    // Keeps the UI event, so the call-start signal later targets the same chat
                    // user.
                    sipSenderInviteRunnable = new SipSenderInviteRunnable(event);
                    // Unlike an incoming call, the screen and notification appear at once, before
                    // registration.
                    showScreenOutcoming(user);
                    showNotification(user, false);
                    prepareSipUA();
                } else {
                    // A second outgoing attempt only shows a toast; the call in progress is
                    // untouched.
                    App.getInstance().showToast(dispatcher.getString(R.string.line_busy));
                }
            } else if (event.getEventType().equals(SenderCallUIEvent.HIDE_SCREEN_NORMAL)) {

                // The feedback dialog appears about 1500 ms later on a TManager thread.
                // IS_CALL_STARTED is cleared at once, so a call schedules it only once.
                if (IS_CALL_STARTED) {
                    IS_CALL_STARTED = false;
                    TManager.getInstance().exec(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An interrupted sleep is logged and the dialog is still
                                // attempted.
                                Thread.sleep(1500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                // If no activity is current, the thrown exception is caught and
                                // the dialog is skipped.
                                App.getInstance().getCurrentActivity().showSipFeedbackDialog();
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                            }
                        }
                    });
                }

                hideNotification();
                // Releases the line, so a new RING or outgoing call is accepted, and goes back to
                // "no call", so a later registration result starts nothing.
                clearActiveDialogNum();
                CALL_TYPE = "-1";

                // Same post that hideScreen makes.
                Bus.getInstance().post(new SipUIHideScreenEvent());

            } else if (event.getEventType().equals(SenderCallUIEvent.HIDE_SCREEN_ERROR)) {
                // The error view is inflated here and shown as a centred long toast on the current
                // activity's UI thread; with no activity it is skipped.
                LayoutInflater inflater = (LayoutInflater) App.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.toastterror, null, false);
                TextView text = layout.findViewById(R.id.text);

                // Title and detail on two lines, for example "Error" and "timeout" become
                // "Error\ntimeout".
                text.setText(event.getErrorTitle() + "\n" + event.getErrorInfo());

                if (App.getInstance().getCurrentActivity() != null) {
                    App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = new Toast(App.getInstance().getCurrentActivity());
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout);
                            toast.show();
                        }
                    });
                }
            }
        }
    }


    private ChatUser getChatUser(String user_id) {
        // This lookup passes false where the RING contact check passes true. When it returns
        // nothing, a user with only the id and the name "Unknown user" is built.
        ChatUser u = dbHelper.findChatUserById(user_id, false, 103);
        if (u == null) {
            u = new ChatUser();
            u.setName("Unknown user");
            u.setUserId(user_id);
        }
        return u;
    }

    /**
     * Marker type with no members of its own.
     */
    public interface SipStateMachineEvent extends Bus.Event {
    }

    class SipSenderInviteRunnable implements Runnable {

        /**
         * Makes the run one-shot, so a repeated successful registration does not send the
         * call-start signal twice.
         */
        private boolean alreadySent;
        private SenderCallUIEvent event;

        SipSenderInviteRunnable(SenderCallUIEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (!alreadySent) {
                sendSenderInvite(event);
                alreadySent = true;
            }
        }
    }

    /**
     * Runs on a TManager thread after registration, opening the incoming screen for the stored
     * caller and SIP login.
     */
    class SipInvertedCall implements Runnable {
        ChatUser user;
        String rsid;

        SipInvertedCall(ChatUser user, String sip) {
            this.user = user;
            this.rsid = sip;
        }

        @Override
        public void run() {
            showScreenIncoming(user, rsid);
            // CALL_TYPE is read when the runnable runs, not when it is created.
            showNotification(user, CALL_TYPE.equals(CALL_TYPE_CONSUMER));
        }
    }


    /**
     * Shared by every signaling send in this class. Success is only logged, and onError has an
     * empty body, so a failed send changes no state here.
     */
    private ChatFacade.SendMsgListener sendMsgListener = new ChatFacade.SendMsgListener() {
        @Override
        synchronized public void onSuccess(String msg, long id) {
            App.log(TAG, "sendMsgListener::onSuccess s:" + msg + "; l:" + id);
        }

        @Override
        synchronized public void onError(Exception ex, String text) {
        }
    };
}
