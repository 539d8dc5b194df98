/*
 * Feeds ChatUser rows, each with a name, an avatar and a checkbox, to a list view, and writes
 * checkbox changes back into the list through setOwn. Rows are recycled: getView reuses
 * convertView and its tagged ViewHolder, which fills the row and resets its checkbox before a
 * fresh listener is attached.
 */
package mobi.evvato.voice.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.Tool;

import org.linphone.R;

public class AddContactAdapter extends BaseAdapter  {
	
	private Activity act;
	private List<ChatUser> chatUsers;

	public AddContactAdapter (List<ChatUser> chUsers, Activity act) {
		this.chatUsers = chUsers;
		this.act = act;
	}

	@Override
	public int getCount() {
		return chatUsers != null ? chatUsers.size() : 0;
	}

	@Override
	public ChatUser getItem(int position) {
		// Gives the user only when the list is non-null and position is below its size, otherwise
		// null.
		return (chatUsers == null || position < chatUsers.size() ) && chatUsers != null ? chatUsers.get(position): null;
	}
	
	public List<ChatUser> getChatUsers () {
		return chatUsers;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;

		ChatUser cu = getItem(position);
		if (cu != null) {
			if (convertView == null) {
				convertView = LayoutInflater.from(act).inflate(R.layout.hidden, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.setView(cu);
			holder.cbSelectUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Indexes the list by the position captured for this binding, so a recycled
					// row updates whichever user it shows now.
					chatUsers.get(position).setOwn(isChecked);
					notifyDataSetChanged();
				}
			});
			view = convertView;
		}
		return view;
	}

	private class ViewHolder {
		TextView tvUserName;
		ImageView ivAvatar;
		CheckBox cbSelectUser;
		
		public ViewHolder(View convertView) {
			tvUserName = (TextView) convertView.findViewById(R.id.userName);
			ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			cbSelectUser = (CheckBox) convertView.findViewById(R.id.cbSelectUser);
			convertView.setTag(this);
		}

		public void setView(ChatUser cu) {
			tvUserName.setText(cu.getName());
			// Drops the listener left from the row's previous user first; otherwise setChecked
			// below would fire it and overwrite that user's flag.
			cbSelectUser.setOnCheckedChangeListener(null);
			cbSelectUser.setChecked(cu.isOwn());
			// Names beginning with "+" are passed to loadImage as null rather than as the name,
			// with contact_placeholder as the fallback drawable.
			Tool.loadImage(act, null, cu.getName().startsWith("+") ? null : cu.getName(), ivAvatar, 40, mobi.evvato.voice.R.drawable.contact_placeholder);
		}
	}
}
