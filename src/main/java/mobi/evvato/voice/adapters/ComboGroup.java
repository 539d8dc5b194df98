/*
 * Gathers one named group's dialogs and users into UserHolders, one per chat id or user key. A
 * user is joined with its dialog when the dialog's chat id is "user+" plus the user id. The class
 * then answers counts and filters over those holders and dialogs.
 */
package mobi.evvato.voice.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.evvato.voice.App;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.tool.UserHolder;

import org.linphone.R;

public class ComboGroup {
    private String name;
    private List<Dialog> dialogs = new ArrayList<>();
    private List<UserHolder> userHolders = new ArrayList<>();

    public ComboGroup(String name, List<ChatUser> chatUsers, List<Dialog> dialogs) {
        this.name = name;

        if (chatUsers != null && chatUsers.size() != 0) {
            // Sorts the caller's list in place; the holders built below follow HashMap order, not
            // this order.
            ChatUser.sortChatUsers(chatUsers);
        }
        this.dialogs = dialogs;
        this.userHolders = new ArrayList<>();

        // Keys are dialog chat ids and "user+" plus the user id ("local" plus the local id for a user
        // without one). A later put with the same key replaces an earlier one, so each key yields
        // one holder.
        HashMap<String, UserHolder> map = new HashMap<>();

        if (dialogs != null) {
            for (Dialog dialog : dialogs) {
                map.put(dialog.getChatId(), new UserHolder(null, dialog));
            }
        }
        if (chatUsers != null) {
            for (ChatUser user : chatUsers) {
                if (user != null)
                    map.put(user.getUserId().isEmpty() ? "local" + user.getLocalId() : "user+" + user.getUserId(), new UserHolder(user, null));
            }
        }
        // d is reset after each user, so a user without a matching dialog never gets the previous
        // user's dialog.
        Dialog d = null;
        if (chatUsers != null) {
            for (ChatUser user : chatUsers) {
                if (user != null) {
                    if (dialogs != null) {
                        for (Dialog dialog : dialogs) {
                            if (dialog.getChatId().equals("user+" + user.getUserId())) {
                                d = dialog;
                                break;
                            }
                        }
                    }
                    // Replaces both the user-only holder and any dialog-only holder under the same
                    // key, so a user with a matching dialog yields one joined holder.
                    map.put(user.getUserId().isEmpty() ? "local" + user.getLocalId() : "user+" + user.getUserId(), new UserHolder(user, d));
                    d = null;
                }
            }
        }
        if (map.size() > 0) {
            userHolders.addAll(map.values());
        }
    }

    public List<UserHolder> getHolders() {
        return userHolders;
    }

    /**
     * Returns a new list, whereas getHolders() without an argument returns the internal list
     * itself.
     */
    public List<UserHolder> getHolders(boolean isOperator) {
        List<UserHolder> holders = new ArrayList<>();
        for (UserHolder h : userHolders) {
            if (h.isOperator() == isOperator)
                holders.add(h);
        }
        return holders;
    }

    public int getCount() {
        return userHolders != null ? userHolders.size() : 0;
    }

    public boolean hasUnread() {
        // False for a null or empty dialog list.
        return dialogs != null && dialogs.size() > 0 && getUnreadCount() > 0;
    }

    /**
     * Counts dialogs with unread messages, not the messages themselves. In the group named like
     * the favorites string every such dialog counts; elsewhere favorite dialogs are skipped. For
     * example, three unread dialogs with one favorite give 3 in the favorites group and 2 in any
     * other group.
     */
    public int getUnreadCount() {
        String favName = App.getInstance().getResources().getString(R.string.fragment_ch_favorites);
        int unreadCount = 0;
        for (Dialog d : dialogs) {
            if (d.getCountUnread() > 0) {
                if (name.equals(favName)) {
                    unreadCount++;
                } else {
                    if (!d.isFavorite()) {
                        unreadCount++;
                    }
                }
            }
        }
        return unreadCount;
    }

    public boolean dialogsIsNull() {
        return dialogs == null || dialogs.size() == 0;
    }
    public boolean holdersIsNull() {
        return userHolders == null || userHolders.size() == 0;
    }

    /**
     * Returns the dialogs whose company id equals the given id, in dialog order.
     */
    public List<Dialog> getOperatorsDialogs(String userId) {
        List<Dialog> operDialogs = new ArrayList<>();
        for (Dialog d : dialogs) {
            if (d.getCompanyId().equals(userId)) {
                operDialogs.add(d);
            }
        }
        return operDialogs;
    }

    public int usersCount(boolean isOperator) {
        return userHolders == null ? 0 : getHolders(isOperator).size();
    }
}
