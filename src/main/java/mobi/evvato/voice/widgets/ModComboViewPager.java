/*
 * A ViewPager that reacts to touches only in the middle two thirds of its width; in the outer
 * sixths both touch methods return true without calling ViewPager, so those events are taken from
 * the children and do nothing. setCurrentItem refreshes the adapter first and does not move when
 * the page is already shown.
 */
package mobi.evvato.voice.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ModComboViewPager extends ViewPager {

    public ModComboViewPager(Context context) {
        super(context);
    }

    public ModComboViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return coordsInRegion(ev) ? super.onTouchEvent(ev) : true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return coordsInRegion(ev) ? super.onInterceptTouchEvent(ev) : true;
    }

    private boolean coordsInRegion(MotionEvent ev) {
        float x = ev.getX();
        int width = getWidth();
        // For a width of 600 the band is x strictly between 100 and 500.
        return x > (width/6) && x < (width*5)/6;
    }

    @Override
    public void setCurrentItem(int item) {
        getAdapter().notifyDataSetChanged();
        if(item != getCurrentItem())
            super.setCurrentItem(item);
    }
}
