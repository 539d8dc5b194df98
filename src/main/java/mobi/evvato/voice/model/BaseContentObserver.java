package mobi.evvato.voice.model;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import mobi.evvato.voice.App;

public abstract class BaseContentObserver extends ContentObserver {
    private long lastEventTime = 0;

    public BaseContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The URI-less callback routes to the URI variant with a null URI, so both share one
        // throttle.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Changes within 10 s of the last handled one are dropped, not deferred, and do not extend
        // the window. Example: events at t, t+4 s and t+11 s run onContentChanged at t and t+11 s.
        if (System.currentTimeMillis() - lastEventTime <= 10000) {
            return;
        }
        lastEventTime = System.currentTimeMillis();

        App.log("Event=" + getContentName() + " self=" + selfChange + " uri=" + uri);

        onContentChanged();

    }

    public abstract String getContentName();
    public abstract void onContentChanged();
}
