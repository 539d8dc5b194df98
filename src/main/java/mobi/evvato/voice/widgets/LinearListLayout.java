/*
 * A vertical layout that builds one child per adapter item and shows or hides those children with
 * a short animation. Registering an adapter attaches an observer, so every change the adapter
 * announces clears the children and inflates them all again. changeCollapsing picks its direction
 * from isCollapsed and animates each child's vertical scale and alpha together over 300 ms. The
 * layout starts out GONE, so the first toggle expands it.
 */
package mobi.evvato.voice.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearListLayout extends LinearLayout {

    private BaseAdapter viewAdapter;
    private int height;

    public LinearListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinearListLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Starting GONE makes isCollapsed report true from the start, so the first
        // changeCollapsing call expands.
        setOrientation(LinearLayout.VERTICAL);
        height = getHeight();
        setVisibility(View.GONE);
    }

    /**
     * Every item is inflated up front with no view recycling. Any previous children are removed,
     * so each call, and each change the adapter announces, rebuilds the whole list. The adapter
     * must not be null.
     */
    public void setAdapter(BaseAdapter adapter) {
        viewAdapter = adapter;
        viewAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                removeAllViews();
                for (int i = 0; i < viewAdapter.getCount(); i++) {
                    View view = viewAdapter.getView(i, null, LinearListLayout.this);
                    addView(view, i);
                }
            }
        });
        // Fires the observer registered just above, so the children are built now rather than on
        // the adapter's first change.
        viewAdapter.notifyDataSetChanged();
    }

    public BaseAdapter getAdapter() {
        return viewAdapter;
    }

    public boolean isCollapsed() {
        // A zero height also counts as collapsed, so a visible layout that has not been laid out
        // yet is treated as collapsed and will be expanded.
        return (getHeight() == 0) || (getVisibility() == View.GONE);
    }

    public void changeCollapsing() {
        if (isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    private void collapse() {
        changeCollapsing(View.GONE);
    }

    private void changeCollapsing(final int visibility) {
        // VISIBLE is applied before animating so the children are drawn while they grow from 0 to
        // 1, but GONE waits for the last frame (interpolatedTime 1) so the shrink stays visible.
        if (visibility == View.VISIBLE) setVisibility(visibility);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (visibility == View.GONE) {
                    setHeightScale(1 - interpolatedTime);
                    if(interpolatedTime == 1) setVisibility(visibility);
                } else {
                    setHeightScale(interpolatedTime);
                }
            }
        };

        a.setDuration(300);
        startAnimation(a);
    }

    /**
     * Only the children change, never the layout's own size: at scale 0.5 each child is drawn at
     * half height about its pivot and at half opacity.
     */
    private void setHeightScale(float scale) {
        for(int i=0; i< getChildCount(); i++) {
            View viewChild = getChildAt(i);
            viewChild.setScaleY(scale);
            viewChild.setAlpha(scale);
        }
    }

    private void expand() {
        changeCollapsing(View.VISIBLE);
    }
}
