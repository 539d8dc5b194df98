/*
 * Handles an alarm by asking ChatFacade whether new messages wait for the "udid" stored in default
 * preferences. It posts a WakeUpEvent on the shared bus only when the answer is yes. Errors are
 * printed and reported through App.track with the failing request.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvato.library.ChatFacade;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.WakeUpEvent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App.log("Alarm received: " + intent.getAction());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The answer arrives later through the listener, not as a return value. A missing "udid"
        // preference is sent as an empty string.
        ChatFacade.checkNewMessages(preferences.getString("udid", ""), new ChatFacade.CheckListener() {
            @Override
            public void onCheck(boolean hasNewMessages) {
                if (hasNewMessages)
                    Bus.getInstance().post(new WakeUpEvent());
            }

            @Override
            public void onError(Exception e, String req) {
                e.printStackTrace();
                App.track(req, e);
            }
        });
    }

}
