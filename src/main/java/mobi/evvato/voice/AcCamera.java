/*
 * The surface and shot button are built in onCreate, while the camera is held only between
 * onResume and onPause. Opening the camera and creating the surface can happen in either order, so
 * both paths call startPreview, and only the second call, with both present, starts it. A tap
 * takes one JPEG; the callback writes it to the public pictures folder, sets the result and
 * finishes the activity.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo with the device camera. Returns RESULT_OK with the JPEG's absolute path as the
 * "path_to_media" extra; Back returns RESULT_CANCELED.
 */
public class AcCamera extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Non-null only from onResume until onPause releases it.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview needs it.
     */
    private SurfaceHolder holder;
    private ImageButton ibShot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ibShot = new ImageButton(this);
        ibShot.setImageResource(android.R.drawable.ic_menu_camera);
        ibShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                // Disabled so a second tap cannot start another capture while one is pending. The
                // button is never enabled again, because savePicture always finishes the activity.
                ibShot.setEnabled(false);
                // Only the JPEG callback is given; the shutter and raw callbacks are null, so data
                // holds the compressed image.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera c) {
                        savePicture(data);
                    }
                });
            }
        });
        root.addView(ibShot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    private void savePicture(byte[] data) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name carries the current time in milliseconds, so two shots taken in the same
        // millisecond would share a file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            // The folder is created before the stream opens; the result of mkdirs is ignored,
            // since the folder may already exist.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("path_to_media", file.getAbsolutePath()));
        } catch (Exception e) {
            // No result is set on failure, so the caller sees RESULT_CANCELED, as with Back.
            App.track(e);
        }
        // Runs on success and on failure alike, so a shot always ends the activity.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera 0 is opened again on each resume, because onPause released it.
        camera = Camera.open(0);
        // Back cameras are mounted sideways, so a portrait screen turns the preview by 90 degrees.
        camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause so other apps can use the camera; clearing the field makes a
        // later startPreview skip until the next resume.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        // Returns until both the camera and the surface exist; whichever arrives last starts the
        // preview.
        if (camera == null || holder == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            App.track(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }
}
