/*
 * On a user-present broadcast, logs, starts the dispatcher through App and then posts a
 * WakeUpEvent on the bus.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.WakeUpEvent;

public class WakeUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App.log("USER PRESENT!");
        //start dispatcher service
        App.startDispatcher();
        Bus.getInstance().post(new WakeUpEvent());
    }
}
