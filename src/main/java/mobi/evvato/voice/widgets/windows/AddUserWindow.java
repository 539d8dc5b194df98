/*
 * Shows a dialog that lists the given chat users through an AddContactAdapter, with a done button
 * that turns the user's choices into a contacts change. On done, the adapter's users whose isOwn()
 * is true are posted on the Bus as a ChangeContactsRequest, a toast confirms, and the dialog
 * closes. show() builds the view first and then creates the dialog, and the done listener reads
 * the dialog field only when clicked.
 */
package mobi.evvato.voice.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.adapters.AddContactAdapter;
import mobi.evvato.voice.events.ChangeContactsRequest;
import mobi.evvato.voice.model.ChatUser;

import org.linphone.R;

public class AddUserWindow {
    private AlertDialog dialog;
    private List<ChatUser> users;
    private Activity mAct;
    private AddContactAdapter adapter;
    private View currentView;

    public AddUserWindow(Activity mAct, List<ChatUser> users) {
        this.mAct = mAct;
        this.users = users;
    }

    public void show() {
        // getCtListView runs before the dialog field is assigned, which works because the done
        // listener reads the field only at click time.
        dialog = new AlertDialog.Builder(mAct).setView(getCtListView()).create();
        dialog.show();
    }

    private View getCtListView() {
        currentView = ((LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chatlist_cell, null);

        adapter = new AddContactAdapter(users, mAct);
        ListView list = (ListView)currentView.findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setDivider(null);

        currentView.findViewById(R.id.btn_settings_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local list shadows the users field. Only users that isOwn() marks go into
                // it, so with none marked an empty request is still posted and the same toast
                // shown.
                List<ChatUser> users = new ArrayList<>();
                for (ChatUser cu: adapter.getChatUsers()) {
                    if(cu.isOwn())
                        users.add(cu);
                }
                Bus.getInstance().post(new ChangeContactsRequest(users));
                Toast.makeText(mAct, "Users added successfully", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        return currentView;
    }

}
