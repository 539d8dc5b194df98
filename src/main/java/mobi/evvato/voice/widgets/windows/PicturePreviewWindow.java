/*
 * Builds an image view in code, loads the picture at uri into it through the Universal Image
 * Loader singleton, and shows it in an alert dialog titled with name.
 */
package mobi.evvato.voice.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Dialog showing the picture at uri at full width, titled with its name.
 */
public class PicturePreviewWindow {

    private Activity mAct;
    private String uri;
    private String name;

    public PicturePreviewWindow(Activity a, String uri, String name, String type) {
        this.mAct = a;
        this.uri = uri;
        this.name = name;
    }

    public void show() {
        ImageView iv = new ImageView(mAct);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adjusting view bounds lets the wrap_content height follow the image's aspect ratio at
        // full width, so FIT_CENTER leaves no empty bands above or below the picture.
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage(uri, iv);
        new AlertDialog.Builder(mAct).setTitle(name).setView(iv).create().show();
    }
}
