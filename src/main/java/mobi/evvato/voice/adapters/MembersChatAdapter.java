/*
 * Drives a RecyclerView of a chat's members under one header row: adapter position 0 is the
 * header, and position p shows member p-1. Member ids arrive through setMembers. Each row finds
 * its ChatUser through getItem, first in the SparseArray given to setChatUsers and then in the
 * database. Unless the chat is flagged deleted or person-to-person, both setters insert the
 * current user, so setP2pChat and setDeleted must be called before them. The header takes its
 * state from loadUserLogo and setUserLogoBitmap. In group chats a left swipe on a row reveals a
 * delete button that calls the activity's removeMember.
 */
package mobi.evvato.voice.adapters;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.voice.AcCamera;
import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.AcContactInfo;
import mobi.evvato.voice.AcContactsMulti;
import mobi.evvato.voice.AcOperatorChat;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.MenuCloseEvent;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.tool.Tool;

import org.linphone.R;

public class MembersChatAdapter extends RecyclerView.Adapter {
    /**
     * Database singleton used by getItem when a member's id is not a key in mChatUsers.
     */
    private final DbHelper base;
    private BaseActivity mAct;
    /**
     * Users keyed by the hashCode of their user id string; getItem looks members up with the same
     * hash, so a user stored under any other key is only found through the database.
     */
    private SparseArray<ChatUser> mChatUsers;
    /**
     * Ordered member ids; the member at index i is drawn at adapter position i + 1.
     */
    private List<ChatMember> members;

    /**
     * Negative pixel width of 90dp, the x offset a row slides to when it is swiped open.
     */
    private float translation;
    /**
     * X of the last ACTION_DOWN on any row, shared by all rows; it stays -1 until a group-chat row
     * is touched.
     */
    private float dX = -1;
    private boolean isP2pChat;
    private boolean isDeleted;
    /**
     * Member indexes, not adapter positions, whose rows are slid open; an open row ignores touches
     * until the timer or its delete button closes it.
     */
    private List<Integer> opens = new ArrayList<>();
    /**
     * The user passed to the constructor; it is read only by isCUNotNull.
     */
    private ChatUser mP2pChatUser;

    private int nullUsersQuantity = 0;

    private String dialogName;

    /**
     * Raw image bytes and decode options from setUserLogoBitmap. They are decoded on every header
     * bind after loadImage runs, so this bitmap replaces whatever loadImage set.
     */
    private byte[] bAvatar;
    private BitmapFactory.Options options;
    /**
     * Once true, every later header bind removes the chat icon's click listener and dims the icon.
     */
    private boolean disableView = false;
    /**
     * Null until loadUserLogo; each header block that reads it, except the icon's click listener,
     * checks for null first.
     */
    private Dialog dialog;

    public MembersChatAdapter(BaseActivity act, ChatUser cu) {
        mP2pChatUser = cu;
        mAct = act;
        mChatUsers = new SparseArray<>();
        members = new ArrayList<>();
        // Computed once, from the activity's display density.
        translation = -Tool.convertDpToPixel(90.0F, mAct);
        base = DbHelper.getInstance();
    }

    public void setP2pChat(boolean p2pChat) {
        isP2pChat = p2pChat;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Unless the chat is deleted or person-to-person, appends the current user under key 0 to the
     * caller's array, changing that array. The map is then replaced outright without notifying the
     * view, so the change shows on the next bind.
     */
    public void setChatUsers(SparseArray<ChatUser> chatUsers) {
        if (!isDeleted && !isP2pChat) {
            chatUsers.append(0, ChatUser.getMyChatUser(mAct));
        }
        mChatUsers = chatUsers;
    }

    /**
     * Flags every user whose id matches uid, ignoring case; users with a null id are skipped. The
     * full refresh is posted to the UI thread, so this may be called from another thread.
     */
    public void setChatUserStatus(String uid, boolean online) {
        for (int i = 0; i < mChatUsers.size(); i++) {
            int key = mChatUsers.keyAt(i);
            ChatUser cu = mChatUsers.get(key);
            if (cu.getUserId() != null && cu.getUserId().equalsIgnoreCase(uid)) {
                cu.setOnline(online);
            }
        }
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The own member is inserted at index 0 of the caller's list, changing that list. The copy is
     * swapped in on the UI thread right before notifyDataSetChanged, so getItemCount and the view
     * change together.
     */
    public void setMembers(final List<ChatMember> members) {
        if (!isDeleted && !isP2pChat) {
            members.add(0, new ChatMember(ChatUser.USER_ID_MY, "user"));
        }
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MembersChatAdapter.this.members = new ArrayList<>(members);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Finds the own entry by equality with a freshly built ChatMember. If it is absent, indexOf
     * gives -1, remove throws, and the catch leaves the list unchanged.
     */
    public void deleteSelf() {
        if (members.size() > 0) {
            try {
                members.remove(members.indexOf(new ChatMember(ChatUser.USER_ID_MY, "user")));
            } catch (Exception e) {
            }
        }
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes a member index, not an adapter position. Users are looked up by the hash of their id,
     * first in the map and then in the database. A member in the map with an empty id returns null,
     * and the first such member requests a rebind. Indexes at or past getItemCount return null.
     */
    public ChatUser getItem(int position) {
        ChatUser user = null;
        int count = getItemCount();

        if (position < count) {
            // A negative indexOfKey means the id's hash is not a key. The database is then asked
            // with true and, failing that, with false; 103 is passed through unchanged.
            if (mChatUsers.indexOfKey(members.get(position).getUserId().hashCode()) < 0) {
                user = base.findChatUserById(members.get(position).getUserId(), true, 103);
                if (user == null) {
                    user = base.findChatUserById(members.get(position).getUserId(), false, 103);
                }
            } else {
                if (members.get(position).getUserId().isEmpty()) {
                    // This runs while the row is bound, so the rebind is posted, to the row one
                    // below the member index (the header). Only the first such member asks for
                    // it, so the rebind does not ask again.
                    if (nullUsersQuantity++ == 0) {
                        final int itemPosition = position + 1;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(itemPosition);
                            }
                        });
                    }
                } else {
                    user = mChatUsers.get(members.get(position).getUserId().hashCode());
                }
            }
        }

        return user;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the header layout and any other type a member row. Both are inflated
        // with no parent, so their root layout params are not applied.
        return viewType == 0 ? new HeaderViewHolder(LayoutInflater.from(mAct).inflate(R.layout.contact_cell, null)) : new ViewHolder(LayoutInflater.from(mAct).inflate(R.layout.hello_world, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int itemPosition) {
        if (getItemViewType(itemPosition) == 0) {
            processMembersHeader((HeaderViewHolder) viewHolder);
        } else {
            // Converts the adapter position to a member index; for example, adapter position 3
            // shows members.get(2).
            final int position = itemPosition - 1;

            final ChatUser cu = getItem(position);
            final ViewHolder holder = (ViewHolder) viewHolder;

            // An unresolved user hides the row instead of removing it, so getItemCount and the
            // positions stay as they are.
            if (cu == null) {
                holder.root.setVisibility(View.GONE);
            } else {
                holder.root.setVisibility(View.VISIBLE);
                holder.tvUserName.setText(cu.getName());
                Tool.loadImage(
                        mAct,
                        cu.getIconUrl(),
                        cu.getName().startsWith("+") ? null : cu.getName(),
                        holder.ivAvatar,
                        40.0F,
                        mobi.evvato.voice.R.drawable.contact_placeholder
                );
                // The status icon is shown only in person-to-person chats. An online or company
                // user gets the online circle; otherwise the icon is cleared but stays visible.
                if (isP2pChat) {
                    if (cu.isOnline() || cu.isCompany()) {
                        holder.ivStatus.setImageResource(mobi.evvato.voice.R.drawable.circle_status_online);
                    } else {
                        holder.ivStatus.setImageDrawable(null);
                    }
                    holder.ivStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.ivStatus.setVisibility(View.GONE);
                }
                // Rows in an AcOperatorChat get no touch or delete handling, and their delete
                // button is hidden.
                if (!(mAct instanceof AcOperatorChat)) {
                    if (!isDeleted) {
                        // Holders are recycled, so the listener is replaced on every bind and
                        // captures this bind's position, user and holder.
                        holder.llData.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // An open group-chat row swallows every event, which keeps a
                                // second swipe or tap from acting on it.
                                if (!isP2pChat && opens.contains(position)) {
                                    return true;
                                }
                                // Swipe tracking runs only in group chats. In person-to-person
                                // chats only ACTION_UP is handled: with dX still -1 and an up at x
                                // = 120, dX - x is -121, below 10, so it counts as a tap.
                                if (!isP2pChat && event.getAction() == MotionEvent.ACTION_DOWN) {
                                    dX = event.getX();
                                } else if (!isP2pChat && MotionEvent.ACTION_MOVE == event.getAction()) {
                                    float x = event.getX();

                                    // Swiping left reveals the delete button; it hides again after two seconds
                                    if ((dX - x) > 10) {
                                        holder.llData.setBackgroundColor(mAct.getResources().getColor(R.id.side_menu));
                                        holder.llData.animate().translationX(translation);
                                        if (!opens.contains(position)) {
                                            opens.add(position);
                                        }
                                        // Each qualifying move event schedules another timer. The
                                        // first one to fire closes the row; later ones find the
                                        // position gone from opens and do nothing.
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (opens.contains(position)) {
                                                    opens.remove(Integer.valueOf(position));
                                                    // TimerTask runs off the UI thread, so the view
                                                    // changes are posted back to it.
                                                    mAct.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.llData.setBackgroundColor(mAct.getResources().getColor(R.id.email_error));
                                                            holder.llData.animate().translationX(0);
                                                            holder.btnDelete.animate().alpha(0).setStartDelay(0);
                                                        }
                                                    });
                                                }
                                            }
                                        }, 2000);
                                        // Alpha is reset to 0 before the 150 ms delayed fade-in,
                                        // so the button appears as the row slides.
                                        holder.btnDelete.setAlpha(0);
                                        holder.btnDelete.animate().alpha(1).setStartDelay(150);
                                        holder.btnDelete.setVisibility(View.VISIBLE);
                                    }
                                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                                    // Less than 10 pixels of leftward travel is treated as a tap.
                                    // The current user's own row opens nothing. A user still named
                                    // "loading..." gets a toast instead of the contact screen.
                                    if ((dX - event.getX()) < 10) {
                                        if (!cu.getUserId().equals(ChatUser.USER_ID_MY)) {
                                            if ("loading...".equals(cu.getName())) {
                                                App.getInstance().showToast(2131231057);
                                            } else {
                                                // Any open menu is closed over the bus before the
                                                // contact screen starts with the user_id and
                                                // local_id extras.
                                                Bus.getInstance().post(new MenuCloseEvent());
                                                Intent intent = new Intent(mAct, AcContactInfo.class);
                                                intent.putExtra("user_id", cu.getUserId());
                                                intent.putExtra("local_id", cu.getLocalId());
                                                mAct.startActivity(intent);
                                            }
                                        }
                                    }
                                }
                                // Returning true consumes every event, so this row receives the
                                // whole gesture.
                                return true;
                            }
                        });

                        // A recycled holder may still be slid open from another member; the slide
                        // is undone unless this member is in opens.
                        if (!opens.contains(position)) {
                            holder.llData.setTranslationX(0.0f);
                            holder.btnDelete.setVisibility(View.GONE);
                            holder.llData.setBackgroundColor(mAct.getResources().getColor(R.id.email_error));
                        }

                        // Closes the row if it is open, then asks the activity to remove the
                        // member. The cast requires mAct to be an AcChat whenever it is not an
                        // AcOperatorChat.
                        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.sendEvent("OnClick", v.getId());
                                if (opens.contains(position)) {
                                    opens.remove(Integer.valueOf(position));
                                    holder.llData.animate().translationX(0);
                                    holder.btnDelete.animate().alpha(0).setStartDelay(0);
                                    holder.llData.setBackgroundColor(mAct.getResources().getColor(R.id.email_error));
                                }
                                ((AcChat) mAct).removeMember(cu);
                            }
                        });
                    }
                } else {
                    holder.btnDelete.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header type; every member row is type 1.
        return position == 0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are adapter positions, so a member's id changes when members before it are
        // added or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so the header shows even when members is empty.
        return members.size() + 1;
    }

    /**
     * Runs on every header bind, so each listener and image below is set again each time.
     */
    private void processMembersHeader(final HeaderViewHolder holder) {
        if (!(mAct instanceof AcOperatorChat)) {
            holder.chatInfoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera starts only when no person-to-person user was given to the
                    // constructor and the dialog is not person-to-person. The result returns to
                    // the activity under request code 1006.
                    if (!isCUNotNull() && !dialog.isP2p()) {
                        Intent imageCaptureIntent = new Intent(mAct, AcCamera.class);
                        mAct.startActivityForResult(imageCaptureIntent, 1006);
                    }
                }
            });
        }

        // This check comes after the listener is attached, so a disabled header ends up with no
        // click listener.
        if (disableView) {
            holder.chatInfoIcon.setOnClickListener(null);
            holder.chatInfoIcon.setAlpha(0.5f);
        }

        // dialogName is passed as both of loadImage's text arguments. The placeholder is the
        // add-photo drawable for person-to-person chats and the group drawable otherwise.
        if (dialog != null && dialogName != null) {
            Tool.loadImage(
                    mAct,
                    dialogName,
                    dialogName,
                    holder.chatInfoIcon,
                    160.0F,
                    dialog.isP2p()
                            ? mobi.evvato.voice.R.drawable.contact_info_add_photo
                            : mobi.evvato.voice.R.drawable._group_placeholder
            );
        }

        if (bAvatar != null && options != null) {
            holder.chatInfoIcon.setImageBitmap(BitmapFactory.decodeByteArray(bAvatar, 0, bAvatar.length, options));
        }

        if (dialog != null && !(mAct instanceof AcOperatorChat)) {
            holder.ivDisableNotification.setImageResource(dialog.isDisableNotification()
                    ? mobi.evvato.voice.R.drawable._mute_audio
                    : mobi.evvato.voice.R.drawable._audio
            );
            holder.ivDisableNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.sendEvent("OnClick", v.getId());
                    // Flips the flag in memory, updates the icon to match, then stores the new
                    // value for this chat id.
                    dialog.setDisableNotification(!dialog.isDisableNotification());
                    holder.ivDisableNotification.setImageResource(dialog.isDisableNotification()
                            ? mobi.evvato.voice.R.drawable._mute_audio
                            : mobi.evvato.voice.R.drawable._audio
                    );
                    DbHelper.getInstance().updateDialogNotification(dialog.getChatId(), dialog.isDisableNotification());
                }
            });
            holder.ivAddUserToChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the multi-contact picker with the chat id and every current member id
                    // as "sel_ids", including the own entry when setMembers inserted one. The
                    // result returns under request code 1001.
                    Intent intent = new Intent(mAct, AcContactsMulti.class);
                    intent.putExtra("chat_id", dialog.getChatId());
                    ArrayList<String> ids = new ArrayList<>();
                    if (null != members) {
                        for (ChatMember cm : members) {
                            ids.add(cm.getUserId());
                        }
                    }
                    intent.putStringArrayListExtra("sel_ids", ids);
                    mAct.startActivityForResult(intent, 1001);
                }
            });
        }
    }

    public boolean isCUNotNull() {
        return mP2pChatUser != null;
    }

    /**
     * There is no way back: the flag is never cleared, and only the header is rebound.
     */
    public void disableView() {
        disableView = true;
        notifyItemChanged(0);
    }

    /**
     * Stores the header's name and dialog, then rebinds only the header at position 0.
     */
    public void loadUserLogo(String name, Dialog d) {
        dialogName = name;
        dialog = d;
        notifyItemChanged(0);
    }

    /**
     * The bytes are kept and decoded again on every header bind, not once here.
     */
    public void setUserLogoBitmap(byte[] byteArray, BitmapFactory.Options options) {
        bAvatar = byteArray;
        this.options = options;
        notifyItemChanged(0);
    }

    /**
     * Holds one member row's views; root is the whole row, so hiding it hides everything in the
     * row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvUserName;
        ImageView ivAvatar;
        View root;
        LinearLayout btnDelete;
        LinearLayout llData;
        ImageView ivStatus;

        public ViewHolder(View convertView) {
            super(convertView);
            this.root = convertView;
            this.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            this.tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
            this.llData = (LinearLayout) convertView.findViewById(R.id.ll_data);
            this.btnDelete = (LinearLayout) convertView.findViewById(R.id.btn_delete);
            this.ivStatus = (ImageView) convertView.findViewById(R.id.user_status);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ImageView chatInfoIcon;
        public ImageView ivDisableNotification;

        private final ImageView ivAddUserToChat;

        public HeaderViewHolder(View convertView) {
            super(convertView);
            this.chatInfoIcon = (ImageView) convertView.findViewById(R.id.chat_info_icon);
            this.ivDisableNotification = (ImageView) convertView.findViewById(R.id.iv_disable_notification);
            this.ivAddUserToChat = (ImageView) convertView.findViewById(R.id.iv_add_user_to_chat);
        }
    }
}
