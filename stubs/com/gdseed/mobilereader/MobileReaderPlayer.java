// Stand-in for the audio-jack card reader SDK's player: it reports the system's ACTION_AUDIO_BECOMING_NOISY (the reader pulled out).
package com.gdseed.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class MobileReaderPlayer {
    public interface onNoisyAudioStreamListener {
        void onReceiver();
    }

    private final Context context;
    private final BroadcastReceiver noisyReceiver;

    MobileReaderPlayer(Context context, final onNoisyAudioStreamListener listener) {
        this.context = context;
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onReceiver();
            }
        };
        context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    void stop() {
        context.unregisterReceiver(noisyReceiver);
    }
}
