/*
 * Loads the native blur library when the class loads; libFailed records a failed load, so callers
 * can skip blurBitmap.
 */
package mobi.evvato.voice.tool;

import android.graphics.Bitmap;

public class NdkBlur {
    public static boolean libFailed = false;

    static {
        try {
            System.loadLibrary("sender_blur");
        } catch (UnsatisfiedLinkError err) {
            libFailed = true;
            err.printStackTrace();
        }
    }

    protected static native void blurBitmap(Bitmap bmp, int radius);
}
