// Stand-in for the audio-jack card reader SDK's MobileReader: the reader is a headset with a microphone (ACTION_HEADSET_PLUG plugs it in, ACTION_AUDIO_BECOMING_NOISY pulls it out); MobileReaderRecorder.play gives it a swipe.
package com.gdseed.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MobileReader {
    public enum ReaderStatus {
        DEVICE_PLUGIN, DEVICE_PLUGOUT, TIMER_OUT, BEGIN_RECEIVE, BUF_OVERFLOW, END_RECEIVE, DECODE_ERROR, DECODE_OK, RECEIVE_ERROR
    }

    public interface CallInterface {
        void call(ReaderStatus status);
    }

    /** A swipe is due within this time of opening the reader. */
    private static final long TIMEOUT = 60000;

    private final Context context;
    private final byte[] data = new byte[2048];
    private volatile int length;
    private volatile boolean started;
    private volatile boolean opened;
    private CallInterface callback;
    private MobileReaderRecorder recorder;
    private MobileReaderPlayer player;
    private Timer timer;

    private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (started && !opened && intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1) {
                a(MobileReader.this, true);
                callback.call(ReaderStatus.DEVICE_PLUGIN);
            }
        }
    };

    public MobileReader(Context context) {
        this.context = context;
    }

    /** Switches the reader on; if it is plugged in, DEVICE_PLUGIN comes at once. */
    public void open(CallInterface callback, MobileReaderRecorder.CallInterface recorderCallback,
                     MobileReaderPlayer.onNoisyAudioStreamListener noisyListener, TimerTask timeout) {
        this.callback = callback;
        recorder = new MobileReaderRecorder(recorderCallback);
        player = new MobileReaderPlayer(context, noisyListener);
        started = true;
        timer = new Timer(true);
        timer.schedule(timeout, TIMEOUT);
        Intent plugged = context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (plugged != null) plugReceiver.onReceive(context, plugged);
    }

    public void close() {
        if (!started) return;
        started = false;
        a(this, false);
        timer.cancel();
        player.stop();
        context.unregisterReceiver(plugReceiver);
    }

    public void log(String msg) {
        Log.d("MobileReader", msg);
    }

    public static CallInterface a_4(MobileReader reader) {
        return reader.callback;
    }

    /** Whether the device is open: plugged in, and recording. */
    public static void a(MobileReader reader, boolean opened) {
        reader.opened = opened;
        if (opened) reader.recorder.start();
        else reader.recorder.stop();
    }

    public static boolean b(MobileReader reader) {
        return reader.opened;
    }

    public static boolean a_6(MobileReader reader) {
        return reader.started;
    }

    public static MobileReaderRecorder a_5(MobileReader reader) {
        return reader.recorder;
    }

    /** Length of the decoded data. */
    public static int a(MobileReader reader) {
        return reader.length;
    }

    public static void a(MobileReader reader, int length) {
        reader.length = length;
    }

    /** The decoded data. */
    public static byte[] a_7(MobileReader reader) {
        return reader.data;
    }
}
