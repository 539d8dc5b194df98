/*
 * Wraps a contact, its dialog, or both for a list row. Each getter prefers one source, falls back
 * to the other, and returns neutral defaults when both are null. Two static comparators order
 * lists. switchFavorite and delete write to DbHelper and post events on Bus so other screens
 * refresh.
 */
package mobi.evvato.voice.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.events.LeaveChatRequest;
import mobi.evvato.voice.events.RemoveContactRequest;
import mobi.evvato.voice.events.SyncContactsResponseEvent;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;

public class UserHolder {

    private ChatUser user;
    private Dialog userDialog;
    private DbHelper base;

    public UserHolder(ChatUser user, Dialog userDialog) {
        this.user = user;
        this.userDialog = userDialog;
        this.base = DbHelper.getInstance();
    }

    /**
     * Newest last message first, with ties broken by name ignoring case. Times 500 and 300 put the
     * 500 holder first; holders without a dialog count as time 0 and come last.
     */
    public static void sort(List<UserHolder> holder) {
        Collections.sort(holder, new Comparator<UserHolder>() {
            @Override
            public int compare(UserHolder lhs, UserHolder rhs) {
                return lhs.getLastTime() == rhs.getLastTime() ? lhs.getName().compareToIgnoreCase(rhs.getName()) :
                        rhs.getLastTime() < lhs.getLastTime() ? -1 :
                                rhs.getLastTime() > lhs.getLastTime() ? 1 : 0;
            }
        });
    }

    /**
     * Favorites come first. Among equal favorite flags, holders with a user come before those
     * without, and within each group the order is the same as sort. Boolean true compares above
     * false, so comparing rhs to lhs puts true first.
     */
    public static void sortGlobal(List<UserHolder> holder) {
        Collections.sort(holder, new Comparator<UserHolder>() {
            @Override
            public int compare(UserHolder lhs, UserHolder rhs) {
                return
                    lhs.isFavorite() == rhs.isFavorite() ?
                            (lhs.getUser() != null && rhs.getUser() != null) || (lhs.getUser() == null && rhs.getUser() == null) ?
                                lhs.getLastTime() == rhs.getLastTime() ?
                                    lhs.getName().compareToIgnoreCase(rhs.getName())
                                        : rhs.getLastTime() < lhs.getLastTime() ? -1
                                            : rhs.getLastTime() > lhs.getLastTime() ? 1 : 0 :
                                (Boolean.valueOf(rhs.getUser() != null)).compareTo(lhs.getUser() != null) :
                            (Boolean.valueOf(rhs.isFavorite())).compareTo(lhs.isFavorite());
            }
        });
    }

    private long getLastTime() {
        return userDialog != null ? userDialog.getLastMsgTime() : 0;
    }

    public ChatUser getUser(){
        return user;
    }

    public int getUnreadCount() {
        return userDialog != null ? userDialog.getCountUnread() : 0;
    }

    public boolean hasMessages() {
        return userDialog != null && !userDialog.getLastMessage().isEmpty();
    }

    /**
     * The user's flag wins over the dialog's when both exist.
     */
    public boolean isFavorite() {
        return user != null ? user.isFavorite() : userDialog != null ? userDialog.isFavorite() : false;
    }

    /**
     * With a user, toggles and saves the user's flag, then copies the new value to the dialog.
     * Without one, it toggles the dialog's own flag. For example, a user flag of false with a
     * dialog flag of true makes both true.
     */
    public void switchFavorite() {
        if (user != null) {
            user.setFavorite(!user.isFavorite());
            base.saveChatUser(user);
            Bus.getInstance().post(new ChangeContactRequest(user));
        }
        if (userDialog != null) {
            userDialog.setFavorite(user != null ? user.isFavorite() : (userDialog.isFavorite() ? false : true));
            base.updateDialogFavorite(userDialog.getChatId(), userDialog.isFavorite());
        }
        Bus.getInstance().post(new SyncContactsResponseEvent());
    }

    /**
     * With a user, removes the contact and posts RemoveContactRequest; otherwise posts
     * LeaveChatRequest for the chat id. Any dialog is deleted in both cases before the sync event.
     */
    public void delete() {
        if (user != null) {
            base.removeChatUserByServerId(user);
            Bus.getInstance().post(new RemoveContactRequest(user));
        } else {
            Bus.getInstance().post(new LeaveChatRequest(getChatId(false)));
        }
        if (userDialog != null) {
            DbHelper.getInstance().deleteDialog(userDialog.getChatId());
        }
        Bus.getInstance().post(new SyncContactsResponseEvent());
    }

    public String getName() {
        return user != null ? user.getName() : userDialog != null ? userDialog.getName() : "";
    }

    public String getDescription() {
        return userDialog != null && !Tool.isEmptyString(userDialog.getLastMessage()) ? userDialog.getLastMessage() :
                user != null ? user.getDescription() : "";
    }

    /**
     * Uses the dialog's id when there is one; otherwise derives a P2P id from the user, or returns
     * the fixed "user+sender".
     */
    public String getChatId(boolean fromSearch) {
        return userDialog != null ? userDialog.getChatId() :
                user != null ? Tool.getP2PchatId(user, fromSearch) : "user+sender";
    }

    public String getIconUrl() {
        return user != null ? user.getIconUrl() : userDialog != null ? userDialog.getIconUrl() : null;
    }

    /**
     * Group chats give their member count; P2P chats and holders without a dialog give 0.
     */
    public int getMembersCount() {
        return userDialog != null ? !userDialog.isP2p() ? userDialog.getMembers().size() : 0 : 0;
    }

    public static List<UserHolder> fromList(ArrayList<ChatUser> list) {
        ArrayList<UserHolder> uh = new ArrayList<>();
        for (ChatUser cu : list) {
            uh.add(new UserHolder(cu, null));
        }
        return uh;
    }

    /**
     * Matches by user id only, so two holders without users never match.
     */
    public boolean same(UserHolder uh) {
        return user != null && uh.getUser() != null && user.getUserId().equals(uh.getUser().getUserId());
    }

    public boolean isOperator() {
        return userDialog != null ? userDialog.getType() != null && userDialog.getType().equals("oper") : false;
    }

    /**
     * Needs a member count above zero, so only non-P2P dialogs qualify.
     */
    public boolean isFavoriteGroup() {
        return isFavorite() && getMembersCount() > 0;
    }

    public boolean isFavoriteCompany() {
        return isFavorite() && user != null && user.isCompany();
    }

    public boolean isCompany() {
        return user == null ? false : user.isCompany();
    }

    /**
     * Checked with fromSearch true; with no dialog and no user the fixed fallback id makes this
     * true.
     */
    public boolean isValid() {
        return getChatId(true) != null;
    }

    /**
     * Holders without a user count as online.
     */
    public boolean isOnline() {
        return user == null || user.isOnline();
    }

    public String getUserId() {
        return user == null ? "" : user.getUserId();
    }
}
