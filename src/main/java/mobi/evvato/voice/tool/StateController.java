/*
 * Keeps a swipe state and an optional timer per list position and slides the row views
 * horizontally to match. State 1 shifts a view left by the translation, and any other state
 * returns it to zero. longClick into state 1 schedules the caller's task after 2 seconds; favorite
 * and delete cancel that timer, and close leaves it alone.
 */
package mobi.evvato.voice.tool;

import android.animation.Animator;
import android.view.View;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class StateController {

    /**
     * One Timer per position, replaced on each longClick into state 1.
     */
    private HashMap<Integer, Timer> timers = new HashMap<>();
    private HashMap<Integer, Integer> states = new HashMap<>();
    private float translation;

    public StateController(float translation) {
        this.translation = translation;
    }

    /**
     * A timer must already exist for this position from a longClick into state 1; otherwise get
     * returns null.
     */
    public void cancelTimer(int position) {
        timers.get(position).cancel();
    }

    /**
     * Positions never set read as state 0.
     */
    public int getState(int position) {
        return states.containsKey(position) ? states.get(position) : 0;
    }

    public void setState(int position, int state) {
        states.put(position, state);
    }

    // state 1 shifts the view left by the translation, any other state puts it back
    public void translate(View view, int state, boolean isAnimated, Animator.AnimatorListener endAction){
        if (isAnimated) {
            if (endAction != null) {
                view.animate().translationX(state == 1 ? -translation : 0).setListener(endAction);
            } else {
                // A listener left by an earlier animation of this view is cleared.
                view.animate().translationX(state == 1 ? -translation : 0).setListener(null);
            }
        } else {
            view.setTranslationX(state == 1 ? -translation : 0);
        }
    }

    /**
     * Returns the row to state 0, stops its pending task and animates it back, passing endAction
     * on to the animation.
     */
    public void favorite(int position, View view, Animator.AnimatorListener endAction){
        setState(position, 0);
        cancelTimer(position);
        translate(view, 0, true, endAction);
    }

    public void longClick(int position, int state, View view, TimerTask tt){
        setState(position, state);
        translate(view, state, true, null);
        if (states.get(position) == 1) {
            // java.util.Timer runs tt on its own background thread after 2000 ms, not on the UI
            // thread.
            timers.put(position, new Timer());
            timers.get(position).schedule(tt, 2000);
        }
    }

    /**
     * Requires a timer for this position, as cancelTimer does.
     */
    public void delete(int position, int state, View view, Animator.AnimatorListener endAction){
        setState(position, state);
        timers.get(position).cancel();
        translate(view, state, true, endAction);
    }

    /**
     * Changes state and position only; any scheduled timer keeps running.
     */
    public void close(int position, int state, View view, boolean isAnimated){
        setState(position, state);
        translate(view, state, isAnimated, null);
    }
}
