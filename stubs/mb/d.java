// Stand-in for the audio-jack card reader SDK's demodulator (mb.d): one sample per bit, most significant bit first, positive for 1.
package mb;

public class d {
    /** Decodes count samples into out; returns the number of bytes. */
    public static int a(short[] samples, int count, byte[] out) {
        int n = Math.min(count / 8, out.length);
        for (int i = 0; i < n; i++) {
            int b = 0;
            for (int j = 0; j < 8; j++) {
                b = b << 1 | (samples[i * 8 + j] > 0 ? 1 : 0);
            }
            out[i] = (byte) b;
        }
        return n;
    }
}
