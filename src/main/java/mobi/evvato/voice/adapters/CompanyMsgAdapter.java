/*
 * Lists a company's operator conversations as rows, each showing the last message, the chat name,
 * an unread badge and the customer's avatar. A single StateController keeps a normal or delete
 * state for each position, and getView restores that state every time it builds a row. A tap opens
 * the chat, or closes the delete state if it is showing. A long press toggles the delete state and
 * schedules it to close again. The delete button animates the row out, then leaves the chat,
 * deletes the dialog from the database, removes the item and refreshes the list.
 */
package mobi.evvato.voice.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.TimerTask;

import mobi.evvato.voice.AcOperatorChat;
import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.LeaveChatRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.OperatorMessage;
import mobi.evvato.voice.tool.StateController;
import mobi.evvato.voice.tool.Tool;

import org.linphone.R;

public class CompanyMsgAdapter extends BaseAdapter {

    private List<OperatorMessage> operMessages;

    private Activity act;

    /**
     * One controller serves every row and keeps state by position, so a row's state survives its
     * view being rebuilt. It is built with 112 dp converted to pixels for the screen density.
     */
    private StateController controller;

    public CompanyMsgAdapter(List<OperatorMessage> operMessages, Activity act) {
        this.operMessages = operMessages;
        this.act = act;
        controller = new StateController(Tool.convertDpToPixel(112,act));
    }


    @Override
    public int getCount() {
        return operMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return operMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift after an item is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused; each call inflates a fresh row, so the view state always
        // comes from the controller.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_edit_row, parent, false);
        final CompanyMsgHolder holder = new CompanyMsgHolder(convertView);

        final OperatorMessage om = (OperatorMessage)getItem(position);
        final Dialog dialog = om.getDialog();

        // A message without a dialog gets the bare layout with no text and no listeners.
        if(dialog == null)
            return convertView;

        holder.tvDesc.setText(dialog.getLastMessage());
        holder.tvChatName.setText(om.getName());

        final int unreadCount = dialog.getCountUnread();
        holder.tvUnreadMsg.setText(String.valueOf(unreadCount));
        holder.tvUnreadMsg.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the delete state is showing, a tap only closes it, with animation, and
                // does not open the chat.
                if(holder.state == holder.DEL){
                    controller.close(position,holder.state = holder.DEFAULT,holder.root,true);
                }
                else {
                    // A dialog with no chat id ignores the tap.
                    if(dialog.getChatId()!=null){
                        App.sendEvent("OnClick",v.getId());
                        enterChat(dialog.getChatId());
                    }
                }
            }
        });

        // Long click toggles the delete state; the timer closes it again
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                App.sendEvent("OnLongClick", v.getId());
                controller.longClick(position,holder.state = holder.state == holder.DEL ? holder.DEFAULT : holder.DEL,holder.root, new TimerTask() {
                    @Override
                    public void run() {
                        // The scheduled task hands the close to the UI thread with runOnUiThread
                        // before it touches the row's views.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controller.close(position,holder.state = holder.DEFAULT,holder.root,true);
                            }
                        });
                    }
                });
                return true;
            }
        });

        // Restores the state the controller holds for this position and applies it without
        // animation, so a rebuilt row matches what the user left.
        holder.state = controller.getState(position);
        controller.close(position,holder.state,holder.root,false);

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder state is reset first, and the listener runs the removal only once the
                // delete animation ends.
                controller.delete(position,holder.state = holder.DEFAULT,holder.root, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The chat is left over the Bus, then the local dialog is deleted, then
                        // the item is removed by the position captured when this row was bound.
                        Bus.getInstance().post(new LeaveChatRequest(dialog.getChatId()));
                        DbHelper.getInstance().deleteDialog(dialog.getChatId());
                        operMessages.remove(position);
                        // Clears the listener from the root's animator so later animations on this
                        // view do not repeat the deletion.
                        holder.root.animate().setListener(null);
                        notifyDataSetChanged();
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

        final ChatUser chatUser = om.getChatUser();
        // Without a chat user, the avatar, the flag and the user name keep their layout defaults.
        if(chatUser == null)
            return convertView;

        Tool.loadImage(
                act,
                chatUser.getIconUrl(),
                chatUser.getName(),
                holder.ivAvatar,
                44,
                0
        );
        // Each row loads the same fixed flag image, whatever the message's content.
        Tool.loadImage(
                act,
                "https://static.messenger.example/lang/uk.png",
                null,
                holder.ivLangFlag,
                0,
                0
        );
        holder.tvUserName.setText(
                chatUser.getName()
        );

        return convertView;
    }

    /**
     * Opens the operator chat screen and passes the chat id in the extra "extra_chat_id".
     */
    private void enterChat(String chatId){
        Intent intent = new Intent(act, AcOperatorChat.class);
        intent.putExtra("extra_chat_id", chatId);
        act.startActivity(intent);
    }

    /**
     * Holds one row's views and its current state, where 0 means DEFAULT and 1 means DEL; this
     * state value is what gets passed to the controller.
     */
    class CompanyMsgHolder
    {

        int state = 0;
        private final int DEFAULT = 0;
        private final int DEL = 1;

        TextView tvUserName, tvDesc, tvChatName, tvUnreadMsg;
        ImageView ivAvatar, ivLangFlag, ivDelete;
        RelativeLayout root;

        CompanyMsgHolder(View itemView)
        {

            ivDelete = (ImageView) itemView.findViewById(R.id.iv_cl_del_btn);
            root = (RelativeLayout) itemView.findViewById(R.id.item_main);
            tvUserName = (TextView) itemView.findViewById(R.id.name);
            ivAvatar = (ImageView) itemView.findViewById(R.id.ava);
            tvDesc = (TextView) itemView.findViewById(R.id.desc);
            tvChatName = (TextView) itemView.findViewById(R.id.tv_contact_edit_company_chat_name);
            ivLangFlag = (ImageView) itemView.findViewById(R.id.iv_contact_edit_company_lang_flag);
            tvUnreadMsg = (TextView) itemView.findViewById(R.id.unreadmsg);
        }
    }
}
