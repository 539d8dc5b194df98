package mobi.evvato.voice.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root layout with a right side menu: the child whose id is given to openMenu starts gone and
 * slides in over the content from the right edge.
 */
public class ExtendedLayout extends FrameLayout {

    private static final int DURATION = 250;

    private View rightMenu;
    private boolean openRight;
    private boolean animating;
    private boolean globalGesture;
    private float downX, downY;

    public ExtendedLayout(Context context) {
        super(context);
    }

    public ExtendedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With the global gesture on, a horizontal swipe anywhere in the layout (more than 120 px
     * across, less than 80 px up or down) opens the menu to the left and closes it to the right.
     * It acts once the menu is known from a first openMenu; the touches still reach the children.
     */
    public void setGlobalGesture(boolean globalGesture) {
        this.globalGesture = globalGesture;
    }

    public boolean isOpenRightMenu() {
        return openRight;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Toggles the menu view with the given id: opens it when closed, closes it when open.
     */
    public void openMenu(int menuViewId) {
        rightMenu = findViewById(menuViewId);
        if (rightMenu == null)
            return;
        openRight = !openRight;
        animating = true;
        if (openRight) {
            rightMenu.setVisibility(View.VISIBLE);
            rightMenu.setTranslationX(getWidth());
        }
        rightMenu.animate().translationX(openRight ? 0 : getWidth()).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
                if (!openRight)
                    rightMenu.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (globalGesture && rightMenu != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_UP && !animating) {
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > 120 && Math.abs(ev.getY() - downY) < 80 && (dx < 0) != openRight)
                    openMenu(rightMenu.getId());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
