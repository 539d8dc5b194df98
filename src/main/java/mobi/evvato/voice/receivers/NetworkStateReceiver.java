/*
 * Reacts to connectivity broadcasts by posting a WakeUpEvent, only when the system reports an
 * active network that is connected.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.WakeUpEvent;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // A null active network means there is no connection, so losing the network posts nothing.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            App.log("Network changed!");
            Bus.getInstance().post(new WakeUpEvent());
        }
    }
}
