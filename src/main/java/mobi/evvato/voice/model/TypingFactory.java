package mobi.evvato.voice.model;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.voice.App;
import mobi.evvato.voice.R;

/**
 * A single shared instance drives a background loop. Every 300 ms it publishes "names + typing
 * text + dots" until nobody is typing, then clears the instance and publishes "". The context and
 * listener stay fixed by the first caller until the loop ends.
 */
public class TypingFactory implements Runnable {

    private onTypingListener listener;
    private CopyOnWriteArrayList<TypingUser> mTypingUsers;
    private int dots;
    private boolean running = false;
    private static TypingFactory instance;
    private Context ctx;

    private TypingFactory(Context ctx, onTypingListener listener) {
        mTypingUsers = new CopyOnWriteArrayList<>();
        dots = 0;
        this.listener = listener;
        this.ctx = ctx;
        // Schedules run() on App.tm as soon as the instance is created.
        if (!running)
            App.tm.exec(this);
    }

    public static synchronized TypingFactory getInstance(Context ctx, onTypingListener listener) {
        if (instance == null)
            instance = new TypingFactory(ctx, listener);

        return instance;
    }


    public void add(TypingUser tu) {
        synchronized (TypingFactory.class) {
            // An instance whose loop has already ended hands the user to the current one.
            if (instance != this) {
                getInstance(ctx, listener).add(tu);
                return;
            }
            // Matches on userId through TypingUser.equals. A repeat from the same user refreshes
            // that user's timer rather than adding a duplicate.
            if (mTypingUsers.contains(tu)) {
                for (int i = 0; i < mTypingUsers.size(); i++)
                    if (mTypingUsers.get(i).equals(tu)) {
                        mTypingUsers.get(i).refresh();
                        break;
                    }
            } else {
                mTypingUsers.add(tu);
            }
        }
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                running = false;
                App.track(e);
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mTypingUsers.size(); i++) {
                if (mTypingUsers.get(i).isExpired()) {
                    mTypingUsers.remove(i);
                } else {
                    sb.append(mTypingUsers.get(i).getName()).append(", ");
                }
            }
            String names = sb.toString();
            // Strips the trailing ", ", so "A, B, " becomes "A, B". An empty list publishes
            // nothing on this pass.
            if (names.length() >= 2) {
                names = names.substring(0, names.length() - 2);
                listener.onTyping(names + " " + ctx.getString(R.string.someone_typing_text) + getDots());
            }
            // The loop ends once every typing user has expired; the instance is cleared under the
            // same lock as add, so no user joins it after this check.
            synchronized (TypingFactory.class) {
                running = (mTypingUsers.size() > 0);
                if (!running)
                    instance = null;
            }
        }
        listener.onTyping("");
    }

    /**
     * Cycles through 0, 1, 2 and 3 dots, then starts again at 0.
     */
    private String getDots() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dots; i++) {
            sb.append(".");
        }
        if (dots < 3)
            dots++;
        else
            dots = 0;

        return sb.toString();
    }

    public interface onTypingListener {
        void onTyping(String text);
    }
}
