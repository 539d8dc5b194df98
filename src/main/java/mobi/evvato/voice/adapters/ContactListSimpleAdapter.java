/*
 * Shows a filterable list of the device's contacts. getData runs on the App.tm executor. It starts
 * a contact sync if default SharedPreferences show the contacts neither synced nor syncing, then
 * waits for the synced flag. It then loads users from DbHelper, drops companies and, depending on
 * flag, users without an id or a pay key, sorts them, stores them on the UI thread and calls the
 * LoadListener. filter narrows the list against the full copy from the last load.
 */
package mobi.evvato.voice.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.SyncContactsRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.windows.UsersListWindow;

import org.linphone.R;

public class ContactListSimpleAdapter extends BaseAdapter {

    /**
     * The list currently shown, which is either the full load or a filtered copy of it.
     */
    private List<ChatUser> chatUsers = new ArrayList<>();
    /**
     * The full list from the last load, which filter always searches.
     */
    private List<ChatUser> oldContacts = new ArrayList<>();

    private Activity act;

    /**
     * Chooses the extra filtering in getData; any value other than the two constants checked keeps
     * every contact that is not a company.
     */
    private final int flag;
    private final LoadListener loadListener;
    private SharedPreferences pref;

    public ContactListSimpleAdapter(Activity act, int flag, LoadListener loadListener) {
        this.act = act;
        this.flag = flag;
        this.loadListener = loadListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return chatUsers != null ? chatUsers.size() : 0;
    }

    @Override
    public ChatUser getItem(int position) {
        return chatUsers != null && position >= chatUsers.size() ? null : chatUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void filter(String part){
        // An empty query restores the full list itself rather than a copy.
        if(part.isEmpty()){
            chatUsers = oldContacts;
        }
        else{
            List<ChatUser> nContacts = new ArrayList<>();
            for(ChatUser c : oldContacts){
                // The match is a case-insensitive substring, so "an" keeps "Anna" and "Dana".
                // Contacts with a null name always stay in the list.
                if(c.getName() == null || c.getName().toUpperCase().contains(part.toUpperCase()))
                    nContacts.add(c);
            }
            chatUsers = nContacts;
        }

        // The refresh is posted to the UI thread, so filter can be called from any thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatUser cu = getItem(position);
        // A position past the end gives a null item, and then a null row view.
        if(cu == null)
            return null;
        ViewHolder holder;
        // The holder stores itself as the view's tag, so a recycled convertView gets its holder
        // back from getTag.
        if(convertView == null) {
            convertView = LayoutInflater.from(act).inflate(R.layout.main, null);
            holder = new ViewHolder(convertView);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setView(cu);

        return convertView;
    }
    
    public void getData() {

        pref = PreferenceManager.getDefaultSharedPreferences(act);

        App.tm.exec(new Runnable() {
            @Override
            public void run() {

                // A sync is requested only when neither flag is set, so calls made while a sync is
                // running do not post a second request.
                if(!pref.getBoolean("ct_synced", false) && !pref.getBoolean("ct_syncing", false)) {
                    Bus.getInstance().post(new SyncContactsRequest());
                }

                // Wait until the contact sync has finished
                while(!pref.getBoolean("ct_synced", false)){
                    // Checks every 500 ms on the executor's thread. An interrupt is tracked and
                    // the loop goes on, so it ends only when ct_synced becomes true.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        App.track(e);
                    }
                }

                final List<ChatUser> cus = new ArrayList<>();
                for(ChatUser cu : DbHelper.getInstance().getChatUsers()){
                    if(cu.isCompany())
                        continue;
                    // An id that is null or only whitespace counts as missing; the pay key check
                    // below works the same way.
                    if(flag == UsersListWindow.FLAG_REGISTERED && (cu.getUserId() == null || cu.getUserId().trim().length() == 0))
                        continue;
                    if(flag == UsersListWindow.FLAG_HAVE_BTC && (cu.getPayKey() == null || cu.getPayKey().trim().length() == 0))
                        continue;
                    cus.add(cu);
                }

                ChatUser.sortChatUsers(cus);
                // The lists the ListView counts change on the UI thread, before onLoad's notify.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatUsers = cus;
                        oldContacts = cus;
                    }
                });

                // onLoad is called directly from the executor task, not from inside the UI-thread
                // runnable above.
                loadListener.onLoad();
            }
        });
    }

    public interface LoadListener{
        void onLoad();
    }

    private class ViewHolder {

        TextView tvUserName;
        ImageView ivAvatar;
        TextView tvUserPhone;
        public ViewHolder(View convertView){
            tvUserName = (TextView)convertView.findViewById(R.id.name);
            ivAvatar = (ImageView)convertView.findViewById(R.id.ava);
            tvUserPhone = (TextView)convertView.findViewById(R.id.tv_main_user_phone);
            convertView.setTag(this);
        }

        public void setView(ChatUser cu) {
            tvUserName.setText(cu.getName());
            // Shows the value of the first contact entry as the phone, so getContacts() must have
            // at least one entry.
            tvUserPhone.setText(cu.getContacts().get(0).getValue());
            // A name that starts with "+" is passed as null, so the image loader gets no name for
            // such contacts.
            Tool.loadImage(ContactListSimpleAdapter.this.act, null, cu.getName().startsWith("+") ? null : cu.getName(),ivAvatar,40, mobi.evvato.voice.R.drawable.contact_placeholder);
        }
    }
}
