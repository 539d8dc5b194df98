/*
 * Reads the "message" extra of a push broadcast as JSON and turns it into bus events, but only
 * once App.checkEula() passes. A "wake_up" status, in any letter case, posts a WakeUpEvent, and an
 * "online_key" field posts a SendIAmOnlineRequest carrying that key.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.SendIAmOnlineRequest;
import mobi.evvato.voice.events.WakeUpEvent;

import org.json.JSONObject;

public class GcmReceiver extends BroadcastReceiver {


    public GcmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        App.log("GCM! " + message);
        // A broadcast without a message is only logged.
        if (message == null) {
            App.log("message not received");
        } else {
            // The two checks are independent, so one payload may post both events. Malformed JSON
            // goes to the catch and is reported to App.track.
            try {
                JSONObject jo = new JSONObject(message);

                if (App.checkEula()) {
                    if ("wake_up".equalsIgnoreCase(jo.optString("status"))) {

                        Bus.getInstance().post(new WakeUpEvent());
                    }
                    if (jo.has("online_key")) {
                        Bus.getInstance().post(new SendIAmOnlineRequest(jo.optString("online_key")));
                    }
                }
            } catch (Exception e) {
                App.track(e);
            }
        }
    }

}
