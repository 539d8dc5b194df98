package mobi.evvato.voice.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * String sets in the default preferences, read and written under one lock shared by every
 * instance. getStringSet returns a mutable copy, empty when the key is absent; putStringSet
 * commits at once.
 */
public class SynchronizedSharedPreferences {

    private static final Object lock = new Object();

    private Context ctx;
    private SharedPreferences pref;

    private SynchronizedSharedPreferences(Context ctx) {
        this.ctx = ctx;
    }

    public static SynchronizedSharedPreferences create(Context ctx) {
        return new SynchronizedSharedPreferences(ctx);
    }

    public SynchronizedSharedPreferences init() {
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return this;
    }

    public Set<String> getStringSet(String key) {
        synchronized (lock) {
            return new HashSet<String>(pref.getStringSet(key, new HashSet<String>()));
        }
    }

    public void putStringSet(String key, Set<String> value) {
        synchronized (lock) {
            pref.edit().putStringSet(key, new HashSet<String>(value)).commit();
        }
    }
}
