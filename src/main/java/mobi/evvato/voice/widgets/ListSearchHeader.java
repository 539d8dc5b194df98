/*
 * A header bar that shows a label and swaps it for a search field with an animation, passing the
 * typed text to an HListener. The views are built lazily on the first layout pass, because
 * onLayout calls init only while filterEt is null; until then cancelSearch and reFilter find
 * nothing to act on. Opening hides the menu buttons, slides the container, then reveals the field
 * and the cancel button, focuses the field and shows the keyboard. Cancelling restores the label
 * at once, and when the slide ends it clears the text, reports an empty query and the cancel,
 * hides the keyboard and shows the buttons again.
 */
package mobi.evvato.voice.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.evvato.voice.App;

import org.linphone.R;

@SuppressLint("ViewConstructor")
public class ListSearchHeader extends RelativeLayout {
    private Animation showSearchAnimation;
    private TextView labelTv;
    private Animation hideSearchAnimation;
    private EditText filterEt;
    private LinearLayout llContainer;
    private String label;
    private HListener searchListener;
    private InputMethodManager imm;
    private ViewGroup viewGroup;
    private boolean allowButtons;
    private OnClickListener listener;
    private boolean colorMode;

    /**
     * Only stores the arguments and reads the label string; no views exist until init runs. A null
     * listener skips wiring the menu buttons, while allowButtons alone decides whether showButtons
     * and hideButtons change them.
     */
    public ListSearchHeader(Context context, HListener searchListener, ViewGroup viewGroup, boolean allowButtons, OnClickListener listener, boolean colorMode) {
        super(context);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.searchListener = searchListener;
        label = context.getResources().getString(2131231032);

        this.viewGroup = viewGroup;

        this.allowButtons = allowButtons;
        this.listener = listener;
        this.colorMode = colorMode;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (filterEt == null) init();
    }

    private void init() {
        removeAllViews();
        // The parent group only supplies layout parameters for inflation; the child is attached to
        // this header, not to viewGroup.
        View child = LayoutInflater.from(getContext()).inflate(R.layout.history_detail, viewGroup, false);
        addView(child);
        initButtons();
        // Must run before either animation can start, since both animation listeners use labelTv,
        // filterEt and llContainer, which are set here.
        initTextLayout();
        initAnimations();
    }

    private void initButtons() {
        if(listener != null) {
            findViewById(R.id.menu).setOnClickListener(listener);
            findViewById(R.id.menu2).setOnClickListener(listener);
            showButtons();
        }
    }

    private void showButtons() {
        if (allowButtons) {
            // menu becomes INVISIBLE and keeps its space while menu2 shows, whereas hideButtons
            // uses GONE for both.
            findViewById(R.id.menu).setVisibility(View.INVISIBLE);
            findViewById(R.id.menu2).setVisibility(View.VISIBLE);
        }
    }

    private void hideButtons() {
        if (allowButtons) {
            findViewById(R.id.menu).setVisibility(View.GONE);
            findViewById(R.id.menu2).setVisibility(View.GONE);
        }
    }

    private void initAnimations() {
        hideSearchAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top_to_bottom);
        hideSearchAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The label replaces the field as soon as the hide starts, so the label is what
                // slides out; the text and listener callbacks wait until the end.
                llContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                filterEt.setVisibility(View.GONE);
                findViewById(R.id.cancel).setVisibility(View.GONE);
                labelTv.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterEt.getText().clear();
                // The listener receives the empty query before onSearchCanceled, so the unfiltered
                // results are requested before the cancel is reported.
                searchListener.onSearch("");
                searchListener.onSearchCanceled();
                hideKeyboard(filterEt);
                searchListener.hideKeyboard();
                showButtons();
            }
        });

        showSearchAnimation = AnimationUtils.loadAnimation(getContext(), 2131034121);
        showSearchAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Only the buttons change here; the label stays visible while the container slides
                // and is swapped for the field in onAnimationEnd.
                hideButtons();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                labelTv.setVisibility(View.GONE);
                filterEt.setVisibility(View.VISIBLE);
                findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                // The field is focused before showSoftInput, which acts on the view that currently
                // has focus.
                filterEt.requestFocus();
                showKeyboard(filterEt);
                searchListener.showKeyboard();
            }
        });
    }

    private void showKeyboard(EditText filterEditText) {
        imm.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(EditText filterEditText) {
        // The keyboard is hidden by the field's window token, with no extra flags.
        imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
    }

    private void initTextLayout() {
        labelTv = (TextView) findViewById(R.id.label);
        filterEt = (EditText) findViewById(R.id.filter);

        labelTv.setText(label);

        labelTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                showSearch();
            }
        });

        findViewById(R.id.filterBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                // Opens the search only while the field is hidden; tapping the icon during a
                // search does nothing.
                if (filterEt.getVisibility() != View.VISIBLE) {
                    showSearch();
                }
            }
        });

        filterEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs on every edit, including the clear done when a search is cancelled, and
                // always passes the field's whole current text.
                searchListener.onSearch(s.toString());
                filterEt.requestFocus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        filterEt.requestFocus();

        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                cancelSearch();
            }
        });

        llContainer = (LinearLayout) findViewById(R.id.searchContainer);

        labelTv.setTextColor(getResources().getColor(R.id.assistant_apply));
        filterEt.setTextColor(getResources().getColor(R.id.assistant_apply));
        ((TextView) findViewById(R.id.cancel)).setTextColor(getResources().getColor(R.id.assistant_apply));

        // MULTIPLY tints the icon's pixels with the same color the label, field and cancel text
        // use.
        Drawable searchIcon = getResources().getDrawable(mobi.evvato.voice.R.drawable._search_w);
        searchIcon.setColorFilter(new
                PorterDuffColorFilter(getResources().getColor(R.id.assistant_apply), PorterDuff.Mode.MULTIPLY));
        ((ImageView) findViewById(R.id.filterBtn)).setImageDrawable(searchIcon);

        // Without colorMode, the image the layout gave menu2 is replaced.
        if (!colorMode)
            ((ImageView) findViewById(R.id.menu2)).setImageDrawable(getResources().getDrawable(mobi.evvato.voice.R.drawable._add_user_w));
    }

    private void showSearch() {
        // Only starts the slide; the field, cancel button and keyboard appear in the animation's
        // end callback.
        llContainer.startAnimation(showSearchAnimation);
    }

    public void cancelSearch() {
        // Acts only while the cancel button is shown, that is after a show animation has finished,
        // so it does nothing before the views exist or when no search is open.
        if (findViewById(R.id.cancel) != null && findViewById(R.id.cancel).getVisibility() != View.GONE) {
            llContainer.startAnimation(hideSearchAnimation);
        }
    }

    public void refresh() {
        // When the child exists only its background is reset; otherwise the views are built now
        // instead of waiting for the next layout.
        if(getChildAt(0) != null)
            getChildAt(0).setBackgroundDrawable(getContext().getResources().getDrawable(R.id.email_error));
        else
            init();
    }

    public boolean isSearching() {
        // True only when the field is shown and holds text; an open but empty field does not count
        // as searching.
        return filterEt != null && filterEt.getVisibility() == View.VISIBLE && filterEt.getText().length() > 0 && searchListener != null;
    }

    public void reFilter() {
        if (isSearching()) {
            // Sends the current query to the listener again and brings the keyboard back, without
            // any animation.
            searchListener.onSearch(filterEt.getText().toString());
            showKeyboard(filterEt);
            searchListener.showKeyboard();
        }
    }

    /**
     * Receives each query (empty once cleared) and the cancel, plus showKeyboard and hideKeyboard
     * notices sent right after this header shows or hides the soft keyboard itself.
     */
    public interface HListener {
        void onSearchCanceled();
        void onSearch(String string);
        void showKeyboard();
        void hideKeyboard();
    }
}
