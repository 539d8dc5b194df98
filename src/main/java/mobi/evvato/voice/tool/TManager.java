package mobi.evvato.voice.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a pool that grows with demand, since several tasks loop for a long time. It does
 * not depend on App, so it can be created before App is set.
 */
public class TManager {

    private static TManager instance;

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static synchronized TManager getInstance() {
        if (instance == null)
            instance = new TManager();
        return instance;
    }

    public void exec(Runnable r) {
        pool.execute(r);
    }

    /**
     * Running tasks finish; no new ones are accepted.
     */
    public void end() {
        pool.shutdown();
    }
}
