/*
 * Wraps the support ViewPager so that touch paging can be switched off at run time, while
 * setCurrentItem and other programmatic page changes keep working.
 */
package mobi.evvato.voice.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still moves the pages.
 */
public class NonSwippingViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public NonSwippingViewPager(Context context) {
        super(context);
    }

    public NonSwippingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When paging is off, the touch is reported as unhandled and the superclass never sees it,
        // so no drag can start. When paging is on, the ViewPager decides as usual.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
