/*
 * Shows company contacts, each with a nested list of that company's operator chats, by extending
 * the base contact list adapter. Messages arrive through setMessages as a list that runs parallel
 * to the rows by position. onBindViewHolder runs the base binding first. It then attaches a
 * CompanyMsgAdapter for the row, shows the summed unread count, lets a tap collapse or expand the
 * nested list, and lets a tap on the avatar request an online status change over the Bus. refresh
 * reloads the rows from the group at listId, sorted.
 */
package mobi.evvato.voice.adapters;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.CompanyStatusSetRequest;
import mobi.evvato.voice.model.OperatorMessage;
import mobi.evvato.voice.tool.UserHolder;

import org.linphone.R;

public class ComboOperatorsChatListAdapter extends ComboContactListAdapter {

    /**
     * Entry i holds the operator messages for row i. A missing or null entry leaves that row with
     * only the base binding.
     */
    private List<List<OperatorMessage>> messages = new ArrayList<>();

    public ComboOperatorsChatListAdapter(BaseActivity act, int listId){
        super(act,listId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the contact_edit layout whatever the viewType, and the cast in
        // onBindViewHolder relies on this holder type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_edit, parent, false);
        return new ItemHolder(view);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, so the listeners and views set below replace what it set
        // for company rows.
        super.onBindViewHolder(holder,position);
        final UserHolder uh = getItem(position);
        final ComboContactListAdapter.ItemHolder itemHolder = (ComboContactListAdapter.ItemHolder)holder;
        // The size check guards positions that have rows but no matching message list yet, for
        // example 5 rows with 3 message lists.
        if(messages != null && messages.size()>position && messages.get(position) != null){
            itemHolder.companyMsgList.setAdapter(new CompanyMsgAdapter(messages.get(position), activity));

            // The badge sums unread counts over all of the company's dialogs, so dialogs with 2
            // and 3 unread show 5, and a sum of 0 hides the badge.
            int unreadCount = 0;
            for(OperatorMessage om : messages.get(position))
                unreadCount += om.getDialog().getCountUnread();

            itemHolder.tvUnreadMsg.setText(String.valueOf(unreadCount));
            itemHolder.tvUnreadMsg.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);

            // Tapping the row body folds or unfolds the nested list instead of taking the base row
            // action.
            itemHolder.contentHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemHolder.companyMsgList.changeCollapsing();
                }
            });

            // A full alpha marks the company as online, and 0.2 alpha dims the marker when it is
            // offline.
            if(uh.isOnline()){
                itemHolder.ivStatusOnline.setAlpha(1f);
            }
            else{
                itemHolder.ivStatusOnline.setAlpha(0.2f);
            }

            // Toggles the company online status and previews the new state
            itemHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview uses the opposite of the current isOnline value, because uh
                    // itself is not changed here; only a later rebind reflects the state the
                    // request actually produced.
                    if(!uh.isOnline()){
                        itemHolder.ivStatusOnline.setAlpha(1f);
                    }
                    else{
                        itemHolder.ivStatusOnline.setAlpha(0.2f);
                    }
                    switchAnimate(itemHolder.ivStatusOnline);
                    // The request carries the company's user id and the inverse of its current
                    // status.
                    Bus.getInstance().post(new CompanyStatusSetRequest(uh.getUser().getUserId(), !uh.isOnline()));
                }
            });

            // Removes any click listener on the root, so only the content area and the avatar
            // react to taps.
            itemHolder.root.setOnClickListener(null);
        }
    }

    /**
     * Pulses the view up to 1.5 times its size and back. The listener is cleared before the shrink
     * step because a ViewPropertyAnimator keeps its listener, and otherwise the shrink's end would
     * start the pulse again without end.
     */
    private void switchAnimate(final View view) {
        view.animate().scaleX(1.5f).scaleY(1.5f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                view.animate().setListener(null).scaleX(1f).scaleY(1f).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    @Override
    public void refresh() {
        // A negative listId means no group is bound, so refresh leaves the rows unchanged.
        if(listId >= 0){
            setChatUsers(groups.get(listId).getHolders(false));
            UserHolder.sort(chatUsers);
        }
    }

    /**
     * Only the reference is replaced and nothing is notified, so rows change on the next bind.
     */
    public void setMessages(List<List<OperatorMessage>> messages) {
        this.messages = messages;
    }
}
