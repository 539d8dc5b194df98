/*
 * Collects incoming chat messages into per-chat lists of pending entries and keeps one status-bar
 * notification in step with them. addNotification appends an entry, redraws through
 * rebuildNotification, starts a background Checker when none is running, and usually calls beep
 * for sound and vibration. rebuildNotification chooses the shape: it cancels the notification when
 * nothing is pending, shows a count summary for several chats, or lists the lines of a single
 * chat. showNotification gets an icon from loadIcon and then posts. The map, counter and running
 * flag are shared between callers and the Checker thread; counter is changed on every add, removal
 * and expiry.
 */
package mobi.evvato.voice.tool;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.AcDrawer;
import mobi.evvato.voice.AcOperatorChat;
import mobi.evvato.voice.App;
import mobi.evvato.voice.connectors.CtConnector;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.Notification;
import mobi.evvato.voice.sip.SipEventStateMachine;

import org.linphone.R;

public class Notificator {

    /**
     * Created lazily by getInstance and then reused.
     */
    private static Notificator instance;
    /**
     * Pending entries keyed by chat id, one entry per received message; the Checker swaps in new
     * lists, so a list read here may be replaced afterwards.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Notification>> notifications = new ConcurrentHashMap<>();
    /**
     * True while a Checker loop is running; addNotification submits a new Checker only while this
     * is false.
     */
    private boolean running = false;
    /**
     * Sample id from the latest soundPool.load, which the load-complete listener plays.
     */
    private int idNotif;
    private SoundPool soundPool;
    /**
     * Total pending entries across all chats, shown in the multi-chat summary text.
     */
    private int counter = 0;
    private Context ctx;
    /**
     * Time the last sound played; sounds closer together than 3000 ms are skipped.
     */
    private long lastBeepTime = 0;
    private SharedPreferences preferences;
    private TelephonyManager tm;

    private Notificator(Context ctx) {
        this.ctx = ctx;
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A single stream on the notification channel, so only one sound plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The context from the first call is kept for the instance's lifetime; later arguments are
     * ignored.
     */
    public static Notificator getInstance(Context ctx) {
        if (instance == null) {
            instance = new Notificator(ctx);
        }
        return instance;
    }

    /**
     * Busy in the SIP state machine counts as streaming, which silences both sound and vibration.
     */
    private static boolean isVoIPStreaming() {
        return SipEventStateMachine.IS_USER_BUSY();
    }

    /**
     * Playback is asynchronous: the sample is reloaded on every call and plays from the listener
     * once loading finishes. It plays only if the "sound" preference is on, the phone is idle, no
     * VoIP is active, and more than 3000 ms have passed. Two messages 1000 ms apart give one
     * sound, because 1000 is not above 3000.
     */
    private void beep() {
        // The listener must be set before load so it is in place when the sample finishes; each
        // call replaces it.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (preferences.getBoolean("sound", true) && (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                    if (!Notificator.isVoIPStreaming()) {
                        if (System.currentTimeMillis() - lastBeepTime > 3000) {
                            lastBeepTime = System.currentTimeMillis();
                            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                            float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                            soundPool.play(idNotif, streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
                        }
                    }
                }
            }
        });
        idNotif = soundPool.load(ctx, R.raw.lpconfig, 1);
        // Vibration follows the "notifications" preference, not "sound", and is decided at once
        // rather than after loading.
        if (preferences.getBoolean("notifications", true) && (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) && !Notificator.isVoIPStreaming()) {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // With repeat -1 the pattern runs once: a 400 ms wait, 200 ms on, 400 ms off, 200 ms
            // on, then 400 ms off, which gives two short pulses.
            v.vibrate(new long[]{400, 200, 400, 200, 400}, -1);
        }
    }

    /**
     * Static entry that uses the application context and skips the instance entirely while VoIP is
     * busy.
     */
    public static void playSound() {
        if (!isVoIPStreaming()) {
            Notificator instance = Notificator.getInstance(App.getInstance());
            instance.beep();
        }
    }

    /**
     * Messages from the user's own id, messages with status 4, and chats whose dialog disables
     * notifications are ignored. Any other message adds one entry, redraws, makes sure a Checker
     * is running, and may beep.
     */
    public void addNotification(FMessage msg) {
        if (!ChatUser.USER_ID_MY.equalsIgnoreCase(msg.getFrom())) {
            if (msg.getStatus() == 4)
                return;

            // chats with notifications turned off are skipped
            Dialog d = DbHelper.getInstance().findDialog(msg.getChatId(), false, false);
            if (d != null && d.isDisableNotification()) {
                return;
            }
            App.log("new notification: chat: " + msg.getChatId() + " text: " + msg.getStringMessage());
            counter++;
            CopyOnWriteArrayList<Notification> nots;
            // An existing list is changed in place, so the put below only matters for a chat seen
            // for the first time.
            if (notifications.containsKey(msg.getChatId())) {
                nots = notifications.get(msg.getChatId());
            } else {
                nots = new CopyOnWriteArrayList();
            }
            nots.add(new Notification(msg.getStringMessageLabel(), msg.getFrom()));
            notifications.put(msg.getChatId(), nots);
            rebuildNotification();
            // The Checker runs on App.tm so that the expiry loop stays off the caller's thread.
            if (!running) {
                App.tm.exec(new Checker());
            }
            // Alert messages, with a form class ending in ".alert.sender" or state "alert", are
            // still listed but make no sound or vibration.
            if (!msg.getFormClass().endsWith(".alert.sender") && !msg.getState().equals("alert")) {
                beep();
            }
        }
    }

    /**
     * The chat's entry count is taken off counter before its list is dropped. An unknown chat id
     * changes nothing and does not redraw.
     */
    public void removeNotifications(String chatId) {
        App.log("try remove all notifications of chat " + chatId);
        List<Notification> notificationList;
        if ((notificationList = notifications.get(chatId)) != null){
            counter -= notificationList.size();
            notifications.remove(chatId);
            rebuildNotification();
        }
    }

    /**
     * Clearing the map makes rebuildNotification cancel the visible notification.
     */
    public void removeNotifications() {
        App.log("try remove all notifications");
        counter = 0;
        notifications.clear();
        rebuildNotification();
    }

    /**
     * Works synchronously and calls listener.onLoad in each branch. A P2P chat uses its
     * collocutor's icon URL, or a stub drawn from the collocutor's name; a missing collocutor gets
     * a fixed drawable URI. Group chats use the dialog's icon, and a null chat id, used for the
     * summary, gets ic_menu_dialog. loadImageSync blocks the calling thread until the image
     * arrives.
     */
    private void loadIcon(String chatId, final CtConnector.IconLoadListener listener){
        if (chatId != null) {
            DbHelper db = DbHelper.getInstance();
            if (db.isChatP2P(chatId)) {
                ChatUser cu = db.getCollocutor(db.findDialog(chatId, false, true));
                if (cu != null) {
                    if (!Tool.isEmptyString(cu.getIconUrl())) {
                        listener.onLoad(ImageLoader.getInstance().loadImageSync(cu.getIconUrl()));
                    } else {
                        listener.onLoad(Tool.createIconStub(ctx, cu.getName(), 0, 80));
                    }
                } else {
                    listener.onLoad(ImageLoader.getInstance().loadImageSync("drawable://2130837820"));
                }
            } else {
                Dialog dialog = db.findDialog(chatId, false, false);
                listener.onLoad(ImageLoader.getInstance().loadImageSync(dialog != null ? dialog.getIconUrl() : "drawable://2130837820"));

            }
        } else {
            listener.onLoad(BitmapFactory.decodeResource(ctx.getResources(),
                    mobi.evvato.voice.R.drawable.ic_menu_dialog));
        }
    }

    /**
     * Three cases by chat count: none cancels, several give a summary, one lists its messages. For
     * 5 entries across 2 chats the summary text is " 5 ", a string resource, " 2 ", then another
     * string resource.
     */
    private void rebuildNotification() {
        if (notifications.size() == 0) {
            NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(543435012);
            App.log("notification list is empty, all notifications hided");
        } else if (notifications.size() > 1) {
            App.log("notification list contains items from different chats");
            showNotification(" " + counter + " " + ctx.getString(2131230951) + " " + notifications.size() + " " + ctx.getString(2131230897), null);
        } else {
            // With exactly one key, the first key from the enumeration is that chat.
            String chatId = notifications.keys().nextElement();
            App.log("notifications only from chat " + chatId);
            List<Notification> nots = notifications.get(chatId);
            StringBuilder sb = new StringBuilder();
            for (Notification n : nots) {
                ChatUser cu = DbHelper.getInstance().findChatUserById(n.getFromId(), false, 103);
                // Senders that are not found are shown as "Anonymous", each entry on its own
                // "Name: text" line.
                sb.append(cu != null ? cu.getName() : "Anonymous").append(": ").append(n.getText()).append("\n");
            }
            // Drops the trailing newline, so entries from Ann "hi" and Bob "yo" become "Ann:
            // hi\nBob: yo".
            String text = sb.substring(0, sb.lastIndexOf("\n"));
            showNotification(text, chatId);
        }
    }

    /**
     * A null chatId means a summary across chats, which opens AcDrawer instead of a chat screen.
     */
    private void showNotification(final String text, final String chatId) {
        App.log("pre show notification...");

        loadIcon(chatId, new CtConnector.IconLoadListener() {
            @Override
            public void onLoad(Bitmap bmp) {
                App.log("begin show notification... text: " + text);
                // A chat without an icon, or an image that fails to load, gives no large icon.
                Bitmap bitmap = bmp != null ? Bitmap.createScaledBitmap(bmp, 100, 100, false) : null;

                Class<?> chatClass;
                Intent i;
                String title;
                // Operator dialogs open AcOperatorChat and others open AcChat, with the chat id
                // passed as "extra_chat_id".
                if (chatId != null) {
                    Dialog d = DbHelper.getInstance().findDialog(chatId, false, false);
                    if (d != null && d.isOperator()) {
                        chatClass = AcOperatorChat.class;
                    } else {
                        chatClass = AcChat.class;
                    }
                    i = new Intent(ctx, chatClass);
                    i.putExtra("extra_chat_id", chatId);
                    title = d != null ? d.getName() : "";
                } else {
                    // Writes load_page=1 with a synchronous commit, so the value is stored before
                    // the drawer can be opened from the notification.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("load_page", 1).commit();
                    i = new Intent(ctx, AcDrawer.class);
                    title = ctx.getResources().getString(R.color.colorA);
                }
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // brings back an existing instance instead of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The request code is the chat id's hash, so each chat keeps one PendingIntent
                // whose extras UPDATE_CURRENT refreshes; the summary uses a random code from 0 to
                // 999.
                PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                        chatId != null ? chatId.hashCode() : new Random().nextInt(1000), i,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // Create notification to be displayed
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(ctx)
                                .setLargeIcon(bitmap)
                                .setSmallIcon(mobi.evvato.voice.R.drawable.ic_menu_dialog)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setContentIntent(contentIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

                android.app.Notification n = mBuilder.build();
                // Setting flags replaces the builder's flags. ONLY_ALERT_ONCE keeps updates quiet,
                // and AUTO_CANCEL removes the notification when it is tapped.
                n.flags = android.app.Notification.FLAG_ONLY_ALERT_ONCE | android.app.Notification.FLAG_AUTO_CANCEL;
                n.when = System.currentTimeMillis();
                // Get instance of Notification Manager
                NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Post the notification
                if (preferences.getBoolean("notifications", true)) {
                    // A fixed id means each post replaces the one before, and cancel uses the same
                    // id; nothing is posted while the "notifications" preference is off.
                    nMgr.notify(543435012, n);
                    App.log("end show notification... text: " + text + " title: " + title);
                }
            }
        });
    }

    /**
     * Static and independent of the pending-entry map. It posts under its own id, 12312, so it
     * sits beside the chat notification and the Checker does not cancel it. It uses a random
     * request code and a sound taken from a raw resource URI.
     */
    public static void showCustomNotification(final String text, Intent i) {
        App.log("begin show notification... text: " + text);
        Context ctx = App.getInstance();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("load_page", 1).commit();
        String title = ctx.getResources().getString(R.color.colorA);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                new Random().nextInt(1000), i,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/2131165187");

        // Create notification to be displayed
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(mobi.evvato.voice.R.drawable.ic_menu_dialog)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setSound(alarmSound);


        android.app.Notification n = mBuilder.build();
        n.flags = android.app.Notification.FLAG_ONLY_ALERT_ONCE | android.app.Notification.FLAG_AUTO_CANCEL;
        n.when = System.currentTimeMillis();
        // Get instance of Notification Manager
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Post the notification

        nMgr.notify(12312, n);
        App.log("end show notification... text: " + text + " title: " + title);
    }

    /**
     * Loops while entries remain: each pass drops expired entries and lowers counter, then sleeps
     * a second. When the map empties, or any exception escapes, it cancels the chat notification
     * and clears running.
     */
    private class Checker implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("notification checker");
            // running is set only once the thread starts, not when the Checker is submitted.
            running = true;
            App.log("notification checker started");
            try {
                for (; ; ) {
                    if (notifications.size() > 0) {
                        for (String chatId : notifications.keySet()) {
                            // Builds a fresh list of the unexpired entries and swaps it in. Expiry
                            // does not redraw, so the shown text stays until the next rebuild or
                            // until the map empties.
                            CopyOnWriteArrayList<Notification> nots = new CopyOnWriteArrayList<>();
                            for (Notification n : notifications.get(chatId)) {
                                if (n.isExpired()) {
                                    App.log("notification " + n.getText() + " is expired");
                                    counter--;
                                } else {
                                    nots.add(n);
                                }
                            }
                            // A chat whose entries have all expired is removed from the map.
                            if (nots.size() == 0) {
                                notifications.remove(chatId);
                                App.log("all notification in chat " + chatId + " are expired");
                            } else {
                                notifications.put(chatId, nots);
                            }
                        }
                    } else {
                        break;
                    }
                    // Sleeps only when something is left, so an empty map ends the loop at once on
                    // the next pass.
                    if (notifications.size() > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            App.track(e);
                        }
                    }
                }
            } catch (Exception e) {
                App.track(e);
            }
            App.log("notification checker stopped");
            NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(543435012);
            App.log("all notifications hided");
            running = false;
        }
    }
}
