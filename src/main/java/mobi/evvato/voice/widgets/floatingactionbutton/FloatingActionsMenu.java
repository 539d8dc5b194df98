/*
 * Vertical column of action buttons with a main toggle button appended in code after inflation.
 * onFinishInflate hides the inflated children and adds the main button. A click on the main button
 * flips the expanded state through setExpanded, which shows or hides every other child and rotates
 * the main button. Separately, hide and show slide the whole menu off the screen and back.
 * attachToListView drives them from list scrolling, and the shared visible flag makes each
 * direction act only once.
 */
package mobi.evvato.voice.widgets.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Column of action buttons under a main button that expands and collapses them. The buttons
 * written inside it in the layout start collapsed; the main button is added below them.
 */
public class FloatingActionsMenu extends LinearLayout {

    private FloatingActionButton mainButton;
    private boolean expanded;
    private boolean visible = true;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        // This runs after the layout's own children exist, so the loop covers only them. The main
        // button is added after the loop, so it keeps its default margin and stays visible.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
            ((LayoutParams) getChildAt(i).getLayoutParams()).bottomMargin = pad;
        }
        mainButton = new FloatingActionButton(getContext());
        mainButton.setIcon(android.R.drawable.ic_input_add);
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded, true);
            }
        });
        addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void setExpanded(boolean expand, boolean animate) {
        expanded = expand;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The main button is itself a child of this layout and must stay visible, so it is
            // skipped.
            if (child == mainButton)
                continue;
            child.setVisibility(expand ? View.VISIBLE : View.GONE);
            if (expand && animate) {
                child.setAlpha(0);
                child.animate().alpha(1);
            }
        }
        // A 45 degree turn of the add icon marks the open state. A zero duration makes
        // collapseImmediately jump straight to the end.
        mainButton.animate().rotation(expand ? 45 : 0).setDuration(animate ? 200 : 0);
    }

    public void collapseImmediately() {
        setExpanded(false, false);
    }

    /**
     * Scrolling the list down hides the menu, scrolling it up shows it again.
     */
    public void attachToListView(ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            // These remember the first visible position and the first child's top offset from the
            // previous callback, so the scroll direction is judged against them.
            private int lastFirst, lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int top = view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop();
                // Only a change of first item or a top shift of more than 4 px counts, which
                // filters out jitter. For example, with the same first item, a top going from -10
                // to -20 counts as downward, while -10 to -12 is ignored. Ignored moves leave the
                // stored values unchanged, so small moves add up until they pass 4.
                if (firstVisibleItem != lastFirst || Math.abs(top - lastTop) > 4) {
                    boolean down = firstVisibleItem > lastFirst || firstVisibleItem == lastFirst && top < lastTop;
                    if (down && visible)
                        hide(true);
                    else if (!down && !visible)
                        show();
                    lastFirst = firstVisibleItem;
                    lastTop = top;
                }
            }
        });
    }

    public void hide(boolean animate) {
        visible = false;
        if (!animate) {
            setVisibility(View.INVISIBLE);
            return;
        }
        // The menu slides down by its height plus its bottom margin so that it clears the bottom
        // edge. It becomes invisible only once the slide ends.
        int offset = getHeight() + ((MarginLayoutParams) getLayoutParams()).bottomMargin;
        animate().translationY(offset).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        });
    }

    public void show() {
        visible = true;
        // Visibility is restored before the slide back to zero translation, so the return movement
        // can be seen.
        setVisibility(View.VISIBLE);
        animate().translationY(0);
    }

    public boolean isVisible() {
        return visible;
    }
}
