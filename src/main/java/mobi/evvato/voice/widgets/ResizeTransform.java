/*
 * Crops a bitmap to its centred square and scales it down to at most size pixels per side,
 * recycling the input once a new bitmap replaces it. For a 400x300 source and size 100, the crop
 * starts at x 50, y 0 with side 300 and is scaled to 100x100; any size of 300 or more keeps 300.
 */
package mobi.evvato.voice.widgets;

import android.graphics.Bitmap;

import mobi.evvato.voice.App;

public class ResizeTransform {
    private int size;

    public ResizeTransform(int size) {
        this.size = size;
    }

    public Bitmap transform(Bitmap source) {
        if(source == null) return null;
        int bitmapsSize = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - bitmapsSize) / 2;
        int y = (source.getHeight() - bitmapsSize) / 2;

        Bitmap squaredBitmap = null;
        try {
            squaredBitmap = Bitmap.createBitmap(source, x, y, bitmapsSize, bitmapsSize);
            int resizeW = size < bitmapsSize ? size : bitmapsSize;
            int resizeH = size < bitmapsSize ? size : bitmapsSize;
            squaredBitmap = Bitmap.createScaledBitmap(squaredBitmap, resizeW, resizeH, true);

            // Both create calls can return their input unchanged, so the source is recycled only
            // when it is not the bitmap being returned.
            if (squaredBitmap != source) {
                recycleBitmap(source);
            }
        } catch (Exception e) {
            App.track(e);
            recycleBitmap(source);
            recycleBitmap(squaredBitmap);
        }

        return squaredBitmap;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
