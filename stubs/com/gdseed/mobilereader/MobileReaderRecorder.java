// Stand-in for the audio-jack card reader SDK's recorder: instead of the microphone, play() records what the reader sends for a swipe.
package com.gdseed.mobilereader;

public class MobileReaderRecorder {
    public enum RecordStatus {
        BEGIN_RECEIVE, BUF_OVERFLOW, RECEIVE_OK
    }

    public interface CallInterface {
        void call(RecordStatus status);
    }

    private static volatile MobileReaderRecorder recording;

    private final CallInterface callback;
    private final short[] samples = new short[2048 * 8];
    /** Number of samples recorded. */
    public int a_7;

    MobileReaderRecorder(CallInterface callback) {
        this.callback = callback;
    }

    void start() {
        recording = this;
    }

    void stop() {
        if (recording == this) recording = null;
    }

    /** The recorded samples, null when there are none. */
    public short[] a_5() {
        return a_7 == 0 ? null : samples;
    }

    /**
     * Plays a swipe: the reader sends data, one sample per bit, most significant bit first, positive for 1.
     * False when no reader is plugged in and switched on.
     */
    public static boolean play(byte[] data) {
        MobileReaderRecorder r = recording;
        if (r == null) return false;
        r.callback.call(RecordStatus.BEGIN_RECEIVE);
        if (data.length * 8 > r.samples.length) {
            r.callback.call(RecordStatus.BUF_OVERFLOW);
            return true;
        }
        for (int i = 0; i < data.length * 8; i++) {
            r.samples[i] = (short) ((data[i / 8] >> (7 - i % 8) & 1) == 1 ? 8000 : -8000);
        }
        r.a_7 = data.length * 8;
        r.callback.call(RecordStatus.RECEIVE_OK);
        return true;
    }
}
