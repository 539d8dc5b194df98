/*
 * Builds a dialog in code with a filter field above a list backed by ContactListSimpleAdapter.
 * show creates the adapter and wires the filter text to adapter.filter and item taps to the
 * listener. It then shows the dialog and only after that asks the adapter to load its data. The
 * adapter's load callback posts notifyDataSetChanged back to the UI thread.
 */
package mobi.evvato.voice.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import mobi.evvato.voice.adapters.ContactListSimpleAdapter;
import mobi.evvato.voice.model.ChatUser;

/**
 * Dialog listing the contacts that pass flag, with a filter field; a tap hands the user to the
 * listener and closes the dialog.
 */
public class UsersListWindow {

    /**
     * These flag values are handed through unchanged to ContactListSimpleAdapter, which decides
     * which contacts they select.
     */
    public static final int FLAG_REGISTERED = 1;
    public static final int FLAG_HAVE_BTC = 2;

    private Activity mAct;
    private int flag;
    private OnUserPickListener listener;
    private AlertDialog dialog;
    private ContactListSimpleAdapter adapter;

    public UsersListWindow(Activity act, int flag, OnUserPickListener listener) {
        this.mAct = act;
        this.flag = flag;
        this.listener = listener;
    }

    public void show() {
        LinearLayout ll = new LinearLayout(mAct);
        ll.setOrientation(LinearLayout.VERTICAL);
        EditText etFilter = new EditText(mAct);
        etFilter.setHint(android.R.string.search_go);
        ll.addView(etFilter);
        ListView list = new ListView(mAct);
        ll.addView(list);

        adapter = new ContactListSimpleAdapter(mAct, flag, new ContactListSimpleAdapter.LoadListener() {
            @Override
            public void onLoad() {
                // Called on the executor once the contacts are read.
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is read through the field. That field is assigned before
                        // getData is called, so it is set when this runs.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        list.setAdapter(adapter);
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters with the whole current text, not just the change.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog field is assigned below before the dialog is shown, so it is set by
                // the time an item can be tapped.
                dialog.dismiss();
                listener.onPick(adapter.getItem(position));
            }
        });

        dialog = new AlertDialog.Builder(mAct).setView(ll).create();
        dialog.show();
        // Loading starts last, once the dialog, the list and the adapter field are all in place.
        adapter.getData();
    }

    public interface OnUserPickListener {
        void onPick(ChatUser user);
    }
}
