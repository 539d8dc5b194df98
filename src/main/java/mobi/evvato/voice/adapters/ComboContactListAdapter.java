/*
 * Shows a list of contacts in a RecyclerView, one row per UserHolder, and handles what each row
 * can do: open a chat or the contact's info screen, confirm and animate a delete, or toggle
 * favorite status. Each row has a closed and an open (delete) state. A StateController keeps that
 * state by adapter position, and onBindViewHolder reapplies it without animation when a row is
 * bound again. The row data comes either from setChatUsers or from refresh, which takes the
 * holders of the ComboGroup keyed by listId in the map given to setGroups. Both paths sort the
 * list with UserHolder.sort.
 */
package mobi.evvato.voice.adapters;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.AcContactInfo;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.RefreshPagerAdapterEvent;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.StateController;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.tool.UserHolder;
import mobi.evvato.voice.widgets.LinearListLayout;

import org.linphone.R;

/**
 * All rows use the single contact_control_row layout, so no view type is chosen, and adapter
 * positions index straight into chatUsers.
 */
public class ComboContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = ComboContactListAdapter.class.getSimpleName();


    /**
     * setChatUsers replaces this list by reference rather than copying it, so the delete handler's
     * removals also change the caller's list.
     */
    List<UserHolder> chatUsers = new ArrayList<>();
    BaseActivity activity;
    /**
     * refresh uses this as the key into groups and does nothing when it is negative; the favorite
     * handler gives list 0 special treatment.
     */
    protected int listId;
    /**
     * Remembers per-position row state across rebinds and runs the close, delete and favorite
     * animations on each row's root view.
     */
    private StateController controller;
    /**
     * setGroups must supply this map before refresh runs with a non-negative listId, because
     * refresh dereferences groups.get(listId) directly.
     */
    SparseArray<ComboGroup> groups;

    public ComboContactListAdapter(BaseActivity act, int position) {
        this.activity = act;
        this.listId = position;
        // The 112 dp width is converted to pixels for the current screen, so at a density of 2 the
        // controller gets 224.
        controller = new StateController(Tool.convertDpToPixel(112, act));
    }

    @Override
    public int getItemCount() {
        return chatUsers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_control_row, parent, false);

        return new ItemHolder(view);
    }

    @Override

    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final UserHolder uh = getItem(position);
        final ItemHolder holder = ((ItemHolder) viewHolder);

        holder.ivFavorite.setVisibility(uh.isFavorite() ? View.VISIBLE : View.GONE);
        holder.ivOperator.setVisibility(uh.isOperator() ? View.VISIBLE : View.GONE);

        // The listeners are rebuilt on every bind because they capture this bind's position,
        // holder and UserHolder.
        holder.ivAddFavorite.setOnClickListener(getFavoriteButtonOnClickListener(position, holder, uh));


        // The set of encrypted chat ids is read again on each bind. A missing key yields the empty
        // default, which selects the normal background.
        Set<String> encryptedChats = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("encrypted_chats", new HashSet<String>());
        if (encryptedChats.contains(uh.getChatId(false)))
            holder.root.setBackgroundDrawable(activity.getResources().getDrawable(mobi.evvato.voice.R.drawable.bg_menu_profile_button_encrypted));
        else
            holder.root.setBackgroundDrawable(activity.getResources().getDrawable(mobi.evvato.voice.R.drawable.bg_menu_profile_button));


        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                App.sendEvent("OnLongClick", v.getId());
                // A long press flips the holder between DEL and DEFAULT and passes the new state
                // to the controller. The TimerTask hops to the UI thread through runOnUiThread
                // before closing the row and resetting it to DEFAULT, since the views must only be
                // touched there.
                controller.longClick(position, holder.state = (holder.state == holder.DEL) ? holder.DEFAULT : holder.DEL, holder.root,
                        new TimerTask() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        controller.close(position, holder.state = holder.DEFAULT, holder.root, true);

                                    }
                                });

                            }
                        });
                // Returning true consumes the long press, so the root click listener does not also
                // fire for it.
                return true;
            }
        });


        holder.ivDelete.setOnClickListener(getDeleteButtonOnClickListener(position, holder, uh));


        holder.tvUserName.setText(uh.getName());
        holder.tvDesc.setText(uh.getDescription());
        holder.tvUnreadMsg.setText(String.valueOf(uh.getUnreadCount()));
        // The unread count is always written but only shown when above zero. For example, 0 hides
        // the badge and 3 shows "3".
        holder.tvUnreadMsg.setVisibility(uh.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);

        holder.ivGroup.setVisibility(uh.isFavoriteGroup() ? View.VISIBLE : View.GONE);
        holder.ivBusiness.setVisibility(uh.isFavoriteCompany() ? View.VISIBLE : View.GONE);


        Drawable mDrawable = activity.getResources().getDrawable(mobi.evvato.voice.R.drawable._text);

        assert mDrawable != null;

        mDrawable.setColorFilter(new
                PorterDuffColorFilter(activity.getResources().getColor(R.id.transport_tls), PorterDuff.Mode.SRC_ATOP));
        Tool.loadImage(activity, uh.getIconUrl(), uh.getName(), holder.ivAvatar, 44, 0);


        // A recycled holder may still carry another row's state, so this bind pulls the state
        // stored for this position and applies it without animation (false).
        controller.close(position, holder.state = controller.getState(position), holder.root, false);


        holder.root.setOnClickListener(getRootOnClickListener(position, holder, uh));

    }

    private View.OnClickListener getRootOnClickListener(final int position, final ItemHolder holder, final UserHolder uh) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                // When the row is open, the first tap only closes it and does not navigate.
                if (holder.state == holder.DEL) {
                    controller.close(position, holder.state = holder.DEFAULT, holder.root, true);

                }
                else if ((uh.hasMessages() || uh.getUser() == null) && (!uh.isCompany() || uh.getUnreadCount() > 0)) {
                    enterChat(uh);
                } else {
                    // In this branch a null user is only possible for a company with no user and
                    // an unread count of 0, and in that case the tap does nothing.
                    ChatUser cu = uh.getUser();
                    if (cu != null) {
                        Intent intent = new Intent(activity, AcContactInfo.class);
                        intent.putExtra("user_id", cu.getUserId());
                        intent.putExtra("local_id", cu.getLocalId());
                        activity.startActivity(intent);
                    }
                }
            }
        };
    }

    private View.OnClickListener getDeleteButtonOnClickListener(final int position, final ItemHolder holder, final UserHolder uh) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Deletion only proceeds after the user confirms it in this dialog. Cancel just
                // dismisses the dialog and leaves the row as it is.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.dialog_delete_message);
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        // The holder goes back to DEFAULT as soon as the user confirms, but the
                        // data is only removed once the controller's animation ends.
                        controller.delete(position, holder.state = holder.DEFAULT, holder.root, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                uh.delete();
                                // Clearing the listener stops a later animation on this reused
                                // view from running this delete callback again.
                                holder.root.animate().setListener(null);

                                // The contact leaves the list where it now is: rows below an
                                // earlier removal have moved up since they were bound.
                                int at = chatUsers.indexOf(uh);
                                if (at >= 0) {
                                    chatUsers.remove(at);
                                    notifyItemRemoved(at);
                                }
                                dialog.dismiss();


                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                });


                builder.create().show();
            }
        };
    }

    private View.OnClickListener getFavoriteButtonOnClickListener(final int position, final ItemHolder holder, final UserHolder uh) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                App.sendEvent("OnClick", v.getId());


                // The favorite flag is switched only after the controller's animation finishes, so
                // the icons keep their old state while it plays.
                controller.favorite(position, holder.root, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                uh.switchFavorite();
                                holder.root.animate().setListener(null);

                                // In list 0 a row whose contact has just lost favorite status gets
                                // a removal notice at the position captured at bind time. The
                                // whole list is then redrawn, and a RefreshPagerAdapterEvent is
                                // posted on the shared Bus.
                                if (listId == 0 && !uh.isFavorite()) {
                                    notifyItemRemoved(position);
                                }
                                notifyDataSetChanged();
                                Bus.getInstance().post(new RefreshPagerAdapterEvent());
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }
                );
            }
        };
    }

    /**
     * This is a plain list lookup, so a position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public UserHolder getItem(int position) {
        return chatUsers.get(position);
    }


    /**
     * The chat is identified by getChatId(false), the same id checked against the encrypted_chats
     * set when binding.
     */
    private void enterChat(UserHolder uh) {
        Intent intent = new Intent(activity, AcChat.class);
        intent.putExtra("extra_chat_id", uh.getChatId(false));
        activity.startActivity(intent);
    }

    /**
     * Sorts the current list in place, then redraws every row because any row may have moved.
     */
    public void sortChatUsers() {
        UserHolder.sort(chatUsers);
        notifyDataSetChanged();
    }

    public void setGroups(SparseArray<ComboGroup> groups) {
        this.groups = groups;
    }


    /**
     * Reloads this list's holders from its group and sorts them. sortChatUsers supplies the change
     * notification that setChatUsers alone does not send.
     */
    public void refresh() {
        if (listId >= 0) {
            setChatUsers(groups.get(listId).getHolders());
            sortChatUsers();
        }

    }

    /**
     * Sorts the given list in place before adopting it. No notify call is made here, so a caller
     * other than refresh must trigger a redraw itself.
     */
    public void setChatUsers(List<UserHolder> chatUsers) {
        UserHolder.sort(chatUsers);
        this.chatUsers = chatUsers;
    }

    /**
     * Looks up the row's child views once, when the holder is created, so binds reuse the
     * references.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        View root;
        TextView tvUserName, tvUnreadMsg, tvDesc;
        ImageView ivAvatar, ivFavorite, ivGroup, ivBusiness, ivOperator, ivAddFavorite,ivDelete;
        public ImageView ivStatusOnline;
        public LinearListLayout companyMsgList;
        public LinearLayout contentHolder, llMsgNameHeader;


        /**
         * Holds DEFAULT (0) or DEL (1) and starts closed. Binds overwrite it from the controller
         * and the listeners change it; the root click listener reads it to decide whether a tap
         * closes the row.
         */
        int state = 0;
        private final int DEFAULT = 0;
        private final int DEL = 1;

        ItemHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root_container);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
            tvUnreadMsg = (TextView) itemView.findViewById(R.id.tv_unread_msg);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_user_icon);

            ivFavorite = (ImageView) itemView.findViewById(R.id.ivFavorite);
            ivOperator = (ImageView) itemView.findViewById(R.id.ivOperator);
            ivGroup = (ImageView) itemView.findViewById(R.id.ivGroup);
            ivBusiness = (ImageView) itemView.findViewById(R.id.ivBusiness);
            tvDesc = (TextView) itemView.findViewById(R.id.tvDesc);
            ivAddFavorite = (ImageView) itemView.findViewById(R.id.ivAddFavorite);
            ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
            companyMsgList = (LinearListLayout) itemView.findViewById(R.id.company_message_list);
            llMsgNameHeader = (LinearLayout) itemView.findViewById(R.id.ll_msg_name_header);
            contentHolder = (LinearLayout) itemView.findViewById(R.id.content_holder);
            ivStatusOnline = (ImageView) itemView.findViewById(R.id.iv_status_icon);

        }
    }
}
