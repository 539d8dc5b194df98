/*
 * Shows a checkable list of chat users for picking several at once, with filtering by name.
 * setChatUsers keeps only users with a non-empty id as the full list, and filter narrows the shown
 * list from it. Each checkbox toggle goes through updateIds, which flips the user in
 * selectedUsersList and the id in selectedIds. Rows read the lists from setIds at bind time to
 * decide what is checked and what is locked.
 */
package mobi.evvato.voice.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.Tool;

import org.linphone.R;

/**
 * Users in initialIds are preselected and locked. selectedIds is the caller's own list, so checking a box
 * changes it directly.
 */
public class MultiContactsListAdapter extends BaseAdapter {
    /**
     * chatUsers is the shown list and oldContacts the full one; after setChatUsers and an empty
     * filter both refer to the same list.
     */
    private List<ChatUser> chatUsers = new ArrayList<ChatUser>();
    private List<ChatUser> oldContacts = new ArrayList<ChatUser>();
    private List<String> selectedIds = new ArrayList<String>();
    private List<String> initialIds = new ArrayList<String>();
    private BaseActivity act;
    /**
     * The checkbox tag holds the row position, which is looked up in the shown list at the time of
     * the toggle.
     */
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateIds(chatUsers.get((Integer) buttonView.getTag()));
        }
    };

    private List<ChatUser> selectedUsersList = new ArrayList<ChatUser>();

    public MultiContactsListAdapter(BaseActivity act) {
        this.act = act;
    }

    /**
     * Only adds users from initialIds that are missing; it never removes anything.
     */
    public List<ChatUser> getSelectedUsersList() {
        updateSelectedUsersList();
        return selectedUsersList;
    }

    /**
     * Only users in the shown list are checked, so a preselected user hidden by the filter is not
     * added. contains relies on ChatUser equality to avoid duplicates.
     */
    private void updateSelectedUsersList() {
        for(ChatUser user: chatUsers) {
            for (String id: initialIds) {
                if(user.getUserId().equals(id) && !selectedUsersList.contains(user)) {
                    selectedUsersList.add(user);
                }
            }
        }
    }

    public void setChatUsers(List<ChatUser> chatUsers) {
        // An empty list is ignored and the current lists stay as they are.
        if (chatUsers.size() == 0) {
            return;
        }
        List<ChatUser> cus = new ArrayList<ChatUser>();
        for (ChatUser cu : chatUsers) {
            if (cu.getUserId() != null && cu.getUserId().length() > 0) {
                cus.add(cu);
            }
        }
        this.chatUsers = cus;
        oldContacts = cus;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return chatUsers.size();
    }

    @Override
    public ChatUser getItem(int position) {
        return position >= chatUsers.size() ? null : chatUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setIds(List<String> ids) {
        // initialIds is a fixed copy, while selectedIds is the caller's list itself and changes
        // with every toggle.
        this.initialIds = new ArrayList<String>(ids);
        this.selectedIds = ids;
    }

    public void updateIds(ChatUser cu) {
        String id = cu.getUserId();

        // The user and the id are each toggled independently, so the two selections match only if
        // they matched before the call.
        if(selectedUsersList.contains(cu)) {
            selectedUsersList.remove(cu);
        }
        else {
            selectedUsersList.add(cu);
        }

        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
    }

    public void filter(String part) {
        // An empty query restores the full list. Matching is a case-insensitive substring test,
        // and users with a null name always match; for example, "an" matches "Dana".
        if (part.isEmpty()) {
            chatUsers = oldContacts;
        } else {
            List<ChatUser> nContacts = new ArrayList<ChatUser>();
            for (ChatUser c : oldContacts) {
                if (c.getName() == null || c.getName().toUpperCase().contains(part.toUpperCase())) {
                    nContacts.add(c);
                }
            }

            chatUsers = nContacts;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatUser cu = getItem(position);

        if (cu != null) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.input_dialog, null);
                holder = new ViewHolder();
                holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
                holder.cbState = (CheckBox) convertView.findViewById(R.id.cb_state);
                holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.cbState.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked so that restoring the state on a recycled
            // row does not call updateIds, and it is added back afterwards.
            holder.cbState.setOnCheckedChangeListener(null);
            holder.cbState.setChecked(selectedIds.contains(cu.getUserId()));
            holder.cbState.setTag(position);
            holder.cbState.setOnCheckedChangeListener(listener);
            final ViewHolder holderCopy = holder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.sendEvent("OnClick", v.getId());
                    // Toggling the checkbox fires the listener, so a row click selects the same
                    // way a box click does.
                    holderCopy.cbState.setChecked(!holderCopy.cbState.isChecked());
                }
            });
            // Preselected users are locked: neither their checkbox nor their row takes clicks.
            holder.cbState.setClickable(!initialIds.contains(cu.getUserId()));
            convertView.setClickable(initialIds.contains(cu.getUserId()) ? false : true);

            holder.tvUserName.setText(cu.getName());
            Tool.loadImage(
                    act,
                    cu.getIconUrl(),
                    cu.getName().startsWith("+") ? null : cu.getName(),
                    holder.ivAvatar,
                    40.0F,
                    mobi.evvato.voice.R.drawable.contact_placeholder
            );
        }

        // A position with no user gives a null view.
        return cu == null ? null : convertView;
    }

    /**
     * Removes the user from the shown and the full lists. When no filter is active they are the
     * same list, so the second check finds nothing. notifyDataSetChanged is called directly here,
     * so this runs on the UI thread.
     */
    public void unblockChatUser(ChatUser cu) {
        if (chatUsers.contains(cu)) {
            chatUsers.remove(cu);
        }
        if (oldContacts.contains(cu)) {
            oldContacts.remove(cu);
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView tvUserName;
        CheckBox cbState;
        ImageView ivAvatar;
    }

    /**
     * Clears only the selected users; selectedIds and initialIds are left as they are.
     */
    public void resetSelectedUsersList() {
        if(selectedUsersList != null) {
            selectedUsersList.clear();
        }
    }
}
