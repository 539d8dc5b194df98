/*
 * Main screen: a ViewPager whose pages are modules supplied by MainPageAdapter. The activity
 * registers itself as the app's main activity until it is destroyed. Bus events for opening and
 * closing the module menu move the pager to page 0 or page 1. onResume checks the auth flag, posts
 * location and version events, honours a one-shot "load_page" preference, resumes the current
 * module and shows or hides a connectivity toast. A page change resumes its module only after
 * scrolling settles. Back presses step from page 2 to 1 to 0 and then finish. Activity results are
 * forwarded to the current module, and every activity start resets the adapter headers.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import mobi.evvato.voice.adapters.MainPageAdapter;
import mobi.evvato.voice.events.CloseModMenuEvent;
import mobi.evvato.voice.events.ForceLocationEvent;
import mobi.evvato.voice.events.GetMySelfRequest;
import mobi.evvato.voice.events.OpenModMenuEvent;
import mobi.evvato.voice.events.ShowTipEvent;
import mobi.evvato.voice.events.VerChangeRequest;
import mobi.evvato.voice.modules.Module;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.loadToast.LoadToast;

public class AcDrawer extends BaseActivity implements Bus.Subscriber {

    private ViewPager pager;
    private LoadToast reconnect;
    /**
     * Index of the selected page. lastPosition keeps the previous index so that a settled scroll
     * can tell whether the page actually changed.
     */
    private int module_position = 0;

    /**
     * 300dp square params: bottomParams is pinned to the bottom centre, and centerParams sits
     * centred below the tip text with a 64dp top margin.
     */
    private RelativeLayout.LayoutParams bottomParams, centerParams;
    private int lastPosition;
    private SharedPreferences pref;

    @Override
    public void onEvent(Bus.Event event) {
        if (event instanceof ShowTipEvent) {
            // tip events are ignored
        } else if (event instanceof OpenModMenuEvent) {
            pager.setCurrentItem(0);
        } else if (event instanceof CloseModMenuEvent) {
            pager.setCurrentItem(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.getInstance().setMainActivity(this);

        Bus.getInstance().register(this, ShowTipEvent.class.getSimpleName());
        Bus.getInstance().register(this, CloseModMenuEvent.class.getSimpleName());
        Bus.getInstance().register(this, OpenModMenuEvent.class.getSimpleName());

        super.onCreate(savedInstanceState);

        setContentView(org.linphone.R.layout.assistant_topbar);
        int left_right_size = (int) Tool.convertDpToPixel(300, this);
        bottomParams = new RelativeLayout.LayoutParams(left_right_size, left_right_size);
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        centerParams = new RelativeLayout.LayoutParams(left_right_size, left_right_size);
        centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        centerParams.addRule(RelativeLayout.BELOW, R.id.tip_txt);
        centerParams.topMargin = (int)Tool.convertDpToPixel(64, this);

        // Touch handler for the tip overlay. On finger-up it stores the tip's tag as true in the
        // preferences. "tip_main" then chains to "tip_dialog", and any other tag hides the
        // overlay. Returning true consumes every touch, so views beneath the overlay receive none.
        findViewById(R.id.tip).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pref.edit().putBoolean((String) v.getTag(), true).apply();
                    if (v.getTag().equals("tip_main")) {
                        setTip("tip_dialog");
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        final MainPageAdapter adapter = new MainPageAdapter(this);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {
            }

            public void onPageSelected(int current_pos) {
                Log.v("module", "change page = " + current_pos);
                lastPosition = module_position;
                module_position = current_pos;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Worked example: on page 1, a swipe to page 0 sets lastPosition to 1 and
                // module_position to 0 in onPageSelected. At idle, 1 != 0, so focus is cleared and
                // module 0 is resumed. A drag that springs back to the same page resumes nothing.
                if (i == ViewPager.SCROLL_STATE_IDLE && lastPosition != module_position) {
                    clearCurrentFocus();
                    adapter.resume(module_position);
                }
            }
        });

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored name, the user's own profile is requested.
        if (pref.getString("my_name", null) == null) {
            Bus.getInstance().post(new GetMySelfRequest());
        }
    }

    /**
     * Finds the drawable "<tag>_hand" and the string "<tag>" by resource name. The overlay is made
     * visible last, so if any earlier step throws, the error is printed and the overlay's
     * visibility is left unchanged.
     */
    private void setTip(String tag) {
        try {
            findViewById(R.id.tip).setTag(tag);
            ((ImageView) findViewById(R.id.tip_hand_img)).setImageResource(getResources().getIdentifier(tag + "_hand", "drawable", getPackageName()));
            ((TextView) findViewById(R.id.tip_txt)).setText(getResources().getIdentifier(tag, "string", getPackageName()));
            findViewById(R.id.tip).setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected HashMap<String, String> getData() {
        // Adds a "Module" entry holding the current module's class name, or "NotInitialized" if
        // called before the pager is set up.
        HashMap<String, String> map = super.getData();
        map.put("Module", pager != null ? ((Module) getAdapter().getItem(module_position)).getClass().getSimpleName() : "NotInitialized");
        return map;
    }

    public void setDialogsSelected() {
        // Page 1 is selected without animation.
        pager.setCurrentItem(1, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored; it only jumps to page 1.
        setDialogsSelected();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() only schedules the close, so the remaining resume steps still run.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_auth", false)) {
            finish();
        }

        Bus.getInstance().post(new ForceLocationEvent());

        if (Tool.isVerChanged(this)) {
            Bus.getInstance().post(new VerChangeRequest());
        }

        // "load_page" is a one-shot flag. Its presence selects page 1, and commit removes it
        // synchronously so the next resume does not repeat the jump.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("load_page")) {
            setDialogsSelected();
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("load_page").commit();
        }
        getAdapter().resume(module_position);

        // A missing preference counts as connected.
        if (!pref.getBoolean("pref_connectivity", true)) {
            displayNetwork();
        } else {
            hideNetwork();
        }
    }


    @Override
    protected void onDestroy() {
        App.getInstance().setMainActivity(null);
        super.onDestroy();
    }

    private MainPageAdapter getAdapter() {
        return (MainPageAdapter) pager.getAdapter();
    }

    @Override
    public void displayNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check keeps a single toast on screen. hideNetwork clears the field, so
                // the next loss of connectivity creates a new toast.
                if (reconnect == null) {
                    reconnect = new LoadToast(AcDrawer.this);
                    reconnect.setText(getString(R.string.error_connectivity));
                    reconnect.setBackgroundColor(getResources().getColor(org.linphone.R.id.avatar_layout));
                    reconnect.show();
                }
            }
        });
    }

    @Override
    public void hideNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reconnect != null) {
                    reconnect.success();
                }
                reconnect = null;
            }
        });
    }

    private void clearCurrentFocus() {
        //스크롤할때 글자입력 취소
        if (Tool.isOpenKeyboard(AcDrawer.this)) {
            Tool.hideSoftKeyboard(AcDrawer.this);
        }
        if (AcDrawer.this.getCurrentFocus() != null) {
            AcDrawer.this.getCurrentFocus().clearFocus();
        }
    }

    @Override
    protected void onPause() {
        // The current module is paused first, then focus and the keyboard are dropped before the
        // superclass pause.
        getAdapter().pause();
        clearCurrentFocus();
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Back steps one page toward page 0 with animation, and finishes only from page 0 or any
        // other index.
        if (pager.getCurrentItem() == 2) {
            pager.setCurrentItem(1, true);
        } else if (pager.getCurrentItem() == 1) {
            pager.setCurrentItem(0, true);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((Module) getAdapter().getItem(module_position)).onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        resetHeaders();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        resetHeaders();

    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void resetHeaders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdapter().resetHeaders();
            }
        });
    }

}
