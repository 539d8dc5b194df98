/*
 * Base for screen modules hosted by a BaseActivity; it holds the activity, the module's root view
 * and the created and paused flags. onResume builds the view lazily through onCreate, clears the
 * pause flag, refreshes the header when there is one and notifies the activity. Subclasses supply
 * onCreate, which should call setCreated(true) so it is not re-run, and getHeader, which may
 * return null.
 */
package mobi.evvato.voice.modules;

import android.content.Intent;
import android.view.View;

import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.widgets.ListSearchHeader;

public abstract class Module implements Bus.Subscriber {
    String TAG = ">>> module";
    private boolean isPause = true;
    private boolean isCreated = false;
    protected View curView;

    protected BaseActivity act;

    protected Module(BaseActivity act) {
        this.act = act;
    }

    public void onResume() {
        if (!isCreated()) {
            onCreate();
        }
        App.log(TAG, "OnResume " + getClass().getSimpleName());
        isPause = false;
        if (getHeader() != null) {
            getHeader().refresh();
        }
        act.sendInfo("OnResume");
    }

    /**
     * True only when the main activity exists and is not paused.
     */
    protected boolean canResume() {
        return App.getInstance().getMainActivity() != null && !App.getInstance().getMainActivity().isPause();
    }

    public void onPause() {
        App.log(TAG, "onPause " + getClass().getSimpleName());
        isPause = true;
    }

    protected void reFilter() {
        if (getHeader() != null) {
            getHeader().reFilter();
        }
    }

    public abstract View onCreate();

    public abstract ListSearchHeader getHeader();

    /**
     * Does nothing by default; subclasses override it to receive activity results forwarded to
     * them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isCreated() {
        return isCreated;
    }

    public void setCreated(boolean isCreated) {
        this.isCreated = isCreated;
    }
}
