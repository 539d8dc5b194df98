package mobi.evvato.voice;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Empty overlay laid over the status bar during a call; it swallows every touch so the status bar
 * cannot be pulled down.
 */
public class CustomViewGroup extends ViewGroup {

    public CustomViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
