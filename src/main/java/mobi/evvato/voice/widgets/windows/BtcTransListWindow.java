/*
 * Shows a scrollable dialog with one row per BtcTransaction, giving its amount and formatted time.
 * Each row's button opens the transaction's hash on a web page through an ACTION_VIEW intent. Rows
 * are inflated into a vertical LinearLayout, which is wrapped in a ScrollView and handed to the
 * dialog in show(). An empty list gives an empty scroll view.
 */
package mobi.evvato.voice.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.model.BtcTransaction;

import org.linphone.R;

public class BtcTransListWindow {
    private Activity mAct;
    private AlertDialog dialog;
    /**
     * The constructor replaces this initial empty list, so a null passed there makes getCtListView
     * throw when it iterates.
     */
    private List<BtcTransaction> transactions = new ArrayList<>();

    public BtcTransListWindow(Activity act, List<BtcTransaction> transactions) {
        mAct = act;
        this.transactions = transactions;
    }

    public void show() {
        dialog = new AlertDialog.Builder(mAct).setView(getCtListView()).create();
        dialog.show();
    }

    private View getCtListView() {
        LinearLayout ll = new LinearLayout(mAct);
        ll.setOrientation(LinearLayout.VERTICAL);

        // The loop variable is final so that each row's click listener captures its own
        // transaction.
        for (final BtcTransaction n : transactions) {
            View view = ((LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.launch_screen, null);
            TextView amount = (TextView) view.findViewById(R.id.txtForceClose);
            TextView time = (TextView) view.findViewById(R.id.txtTimeLabel);
            amount.setText(n.getAmount());
            // The pattern shows a 24-hour time, then day, month and two-digit year, in the default
            // locale and time zone. SimpleDateFormat.format throws IllegalArgumentException unless
            // getTime returns a Date or a Number.
            time.setText(new SimpleDateFormat("HH:mm:ss dd.MM.yy").format(n.getTime()));
            view.findViewById(R.id.btn_force_close_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hash is appended to a fixed web address without encoding, and the
                    // default handler for ACTION_VIEW opens the result.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blockchain.info/tx-index/" + n.getHash()));
                    mAct.startActivity(browserIntent);
                }
            });
            // Each row fills the width and takes only the height of its own content.
            ll.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A ScrollView holds a single direct child, so all rows go in through the one
        // LinearLayout, and lists taller than the screen can scroll.
        ScrollView root = new ScrollView(mAct);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(ll);

        return root;
    }
}
