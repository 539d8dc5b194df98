/*
 * Copies a URL's bytes into a named file under a shared external folder, 8 KB at a time.
 * Afterwards it reports that file and a success flag to an optional listener. Any exception is
 * passed to App.track and never thrown out of run.
 */
package mobi.evvato.voice.runnables;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import mobi.evvato.voice.App;

/**
 * Downloads url into the public folder publicDirType as fileName. Runs on the executor; the
 * listener, if any, is told the outcome on that thread.
 */
public class SaveFileRunnable implements Runnable {

    private String url;
    private String fileName;
    private String publicDirType;
    private OnSaveListener listener;

    public SaveFileRunnable(String url, String fileName, String publicDirType, OnSaveListener listener) {
        this.url = url;
        this.fileName = fileName;
        this.publicDirType = publicDirType;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The folder comes from Environment for the given type; the file object is built before
        // the try so the listener can get it even on failure.
        File dir = Environment.getExternalStoragePublicDirectory(publicDirType);
        File file = new File(dir, fileName);
        boolean saved = false;
        try {
            // The result of mkdirs is ignored; if the folder cannot be made, opening the output
            // stream throws and the copy counts as failed.
            dir.mkdirs();
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            out.close();
            in.close();
            // Set only after both streams close without an exception.
            saved = true;
        } catch (Exception e) {
            App.track(e);
        }
        // Called on both success and failure; saved tells which.
        if (listener != null)
            listener.onSave(file, saved);
    }

    public interface OnSaveListener {
        void onSave(File file, boolean saved);
    }
}
