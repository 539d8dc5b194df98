/*
 * Builds a rounded banner with an indeterminate spinner and a text once, in the constructor, and
 * attaches it to the activity's content frame on show. show fades the banner in and slides it down
 * into place near the top. success animates it upward and removes it from its parent when the
 * animation ends. The context must be an Activity, because the constructor casts it and show looks
 * up its content view.
 */
package mobi.evvato.voice.widgets.loadToast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small banner with a spinner and a text that drops in at the top of the activity; success()
 * slides it out and removes it.
 */
public class LoadToast {

    private final Activity act;
    private final LinearLayout banner;
    private final TextView text;
    /**
     * This is kept as a field so that setBackgroundColor recolors the same drawable the banner
     * already uses.
     */
    private final GradientDrawable background = new GradientDrawable();

    public LoadToast(Context context) {
        act = (Activity) context;
        float dp = context.getResources().getDisplayMetrics().density;
        banner = new LinearLayout(context);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding((int) (12 * dp), (int) (6 * dp), (int) (16 * dp), (int) (6 * dp));
        background.setCornerRadius(20 * dp);
        background.setColor(Color.WHITE);
        banner.setBackgroundDrawable(background);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        banner.addView(spinner, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        text = new TextView(context);
        text.setPadding((int) (8 * dp), 0, 0, 0);
        banner.addView(text);
    }

    public void setText(String message) {
        text.setText(message);
    }

    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    public void show() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (24 * act.getResources().getDisplayMetrics().density);
        ((ViewGroup) act.findViewById(android.R.id.content)).addView(banner, lp);
        banner.setAlpha(0);
        // The banner starts one top margin above its final spot, so it slides down by that
        // distance while fading in.
        banner.setTranslationY(-lp.topMargin);
        banner.animate().alpha(1).translationY(0);
    }

    public void success() {
        // Moving up by the banner's bottom coordinate in its parent lifts it fully above the top
        // edge. The view is removed only in the end action, after it has left the screen.
        banner.animate().alpha(0).translationY(-banner.getBottom()).withEndAction(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
        });
    }
}
