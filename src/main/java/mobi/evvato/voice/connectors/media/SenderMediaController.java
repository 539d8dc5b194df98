package mobi.evvato.voice.connectors.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import mobi.evvato.voice.App;

/**
 * The one player for voice messages. setSource starts playback; while it plays the position is
 * reported every 500 ms, and the end (or a source that cannot be played) is reported once. Both
 * callbacks come on the main thread.
 */
public class SenderMediaController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static SenderMediaController instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private IChangePosition changePosition;
    private IFinishSound finishSound;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (changePosition != null)
                changePosition.changePosition(player.getCurrentPosition());
            handler.postDelayed(this, 500);
        }
    };

    public static SenderMediaController getInstance() {
        if (instance == null)
            instance = new SenderMediaController();
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void cleanup() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /**
     * Stops what plays now and starts uri (a file path, file:// or http URL) once prepared.
     */
    public void setSource(String uri) {
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(uri);
            player.prepareAsync();
        } catch (Exception e) {
            App.track(e);
            // Posted, so the finish listener the caller sets after this call is the one told.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCompletion(player);
                }
            });
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void setChangePosition(IChangePosition changePosition) {
        this.changePosition = changePosition;
    }

    public void setFinishSound(IFinishSound finishSound) {
        this.finishSound = finishSound;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        handler.post(ticker);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        if (finishSound != null)
            finishSound.finish();
    }

    public interface IChangePosition {
        void changePosition(int millis);
    }

    public interface IFinishSound {
        void finish();
    }
}
