/*
 * Builds a round blue image button in code: an oval GradientDrawable becomes its background, and
 * the padding is scaled from dp to pixels.
 */
package mobi.evvato.voice.widgets.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round button with an icon, for use inside a FloatingActionsMenu.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF2196F3);
        setBackgroundDrawable(circle);
        // 16 dp is converted to pixels through the screen density, so at density 2.0 it gives 32
        // px. The int cast truncates toward zero.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void setIcon(int drawableRes) {
        setImageResource(drawableRes);
    }
}
