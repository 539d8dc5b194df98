/*
 * Starts the server replacement on a loopback port, points the app's server preferences at it, and
 * launches AcPreloader under Robolectric with native graphics. Once the main looper has run its
 * queued work, it prints the visible text of the window and of any showing dialog. It then draws
 * both onto one bitmap and saves it as a PNG. The port and the file come from the system
 * properties start.port and start.shot.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the server replacement on loopback, then the real App and its
 * launcher AcPreloader in the Robolectric host. Prints what the screen shows and saves a
 * screenshot as target/start.png. Run with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A start.port of 0, the default, is passed on as is, and every URL below reads the actual
        // port back through port().
        ServerReplacement server = new ServerReplacement(Integer.getInteger("start.port", 0)).start();
        System.out.println("server replacement on http://127.0.0.1:" + server.port());
        // commit() writes synchronously, so both addresses are stored before AcPreloader is built.
        App.getInstance().getSharedPreferences("server", android.content.Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + server.port())
                .putString("qr_url", "http://127.0.0.1:" + server.port() + "/chart").commit();

        Activity a = Robolectric.buildActivity(AcPreloader.class).setup().get();
        // Runs the work the activity posted while starting, so the printout and the screenshot
        // show the screen after that work.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + a.getClass().getSimpleName());
        View root = a.getWindow().getDecorView();
        print(root);
        Dialog d = ShadowDialog.getLatestDialog();
        View top = root;
        if (d != null && d.isShowing()) {
            top = d.getWindow().getDecorView();
            System.out.println("dialog:");
            print(top);
        }
        File png = new File(System.getProperty("start.shot", "target/start.png"));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (top != root) {
            // Centres the dialog over the activity: a 480 by 800 root with a 400 by 300 dialog
            // shifts the canvas by 40 and 250.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped along with all its
     * children, and a text view with empty text prints nothing.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
