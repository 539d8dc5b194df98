/*
 * Posts a DisconnectRequest on the bus when the screen turns off. The log line is written for
 * every broadcast received, whatever its action.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.DisconnectRequest;

public class GoBackgroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();

        App.log("SCREEN LOCKED!");
        if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
            Bus.getInstance().post(new DisconnectRequest());
        }
    }
}
