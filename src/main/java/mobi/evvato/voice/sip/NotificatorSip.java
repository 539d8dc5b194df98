/*
 * Shows and removes the ongoing status-bar notification for a SIP call. showCallInStatusBar builds
 * a notification whose tap reopens AcDialer2 with the call direction and the ChatUser.
 * hideCallInStatusBar cancels that notification and then posts SipCoreShutdown on the bus. Both
 * methods use the same fixed id, so a second show replaces the first notification instead of
 * adding another.
 */
package mobi.evvato.voice.sip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import mobi.evvato.voice.AcDialer2;
import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.R;
import mobi.evvato.voice.events.sip.SipCoreShutdown;
import mobi.evvato.voice.model.ChatUser;

public class NotificatorSip {
    private static int CALL_IN_PROGRESS_ID = 94658634;
    private static int CALL_MISSED_ID = 94638634;



    public static void showCallInStatusBar(Context context, ChatUser chatUser, boolean isIncoming) {
        // When no context is passed, the current activity is used, with the application instance
        // as the fallback.
        if (context == null) {
            context = App.getInstance().getCurrentActivity();
            if (context == null)
                context = App.getInstance();
        }

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, AcDialer2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The action tells AcDialer2 whether to open as an incoming or outgoing call. The same
        // flag picks the title string.
        intent.setAction(isIncoming ? "mobi.evvato.start.incoming.call" : "mobi.evvato.start.outcoming.call");
        intent.putExtra("CHAT_USER_KEY", chatUser);

        String title = context.getString(isIncoming ? R.string.sip_ntf_call_in : R.string.sip_ntf_call_out);
        String content = chatUser.getName();
        int resourceID = R.drawable.ac_call_notification2;
        int color = Color.parseColor("#FF00FF44");

        // The request code is a random number from 0 to 999, so successive calls usually get
        // different PendingIntents. FLAG_UPDATE_CURRENT gives a matching one the new extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(resourceID)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        mBuilder.setOngoing(true);
        mBuilder.setColor(color);

        Notification n = mBuilder.build();

        // This assignment replaces any flags the builder set. It keeps the notification ongoing
        // and stops sound or vibration from repeating when the notification is updated.
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        n.when = System.currentTimeMillis();

        nMgr.notify(CALL_IN_PROGRESS_ID, n);
    }


    public static void hideCallInStatusBar(Context context) {
        if (context == null) {
            context = App.getInstance().getCurrentActivity();
            if (context == null)
                context = App.getInstance();
        }

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(CALL_IN_PROGRESS_ID);

        // Hiding the notification also signals the SIP core to shut down, and this is posted after
        // the cancel.
        Bus.getInstance().post(new SipCoreShutdown());
    }
}
