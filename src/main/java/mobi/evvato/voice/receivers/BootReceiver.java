/*
 * Starts the dispatcher through App on every broadcast this receiver gets, whatever the action.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evvato.voice.App;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        App.startDispatcher();
    }
}
