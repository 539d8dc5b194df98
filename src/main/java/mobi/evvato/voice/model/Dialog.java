/*
 * Represents one chat in the dialog list, parsed from a JSON chat record. Members are collected
 * from both the members and users arrays, the last message is reduced to its label text, and a
 * history array becomes FMessage objects. List code then reads and adjusts the state through
 * setters, and sort orders a list with favorites first and newest activity next.
 * getCompanyClientId derives a client id from chatId by removing companyId and the plus sign.
 */
package mobi.evvato.voice.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import mobi.evvato.voice.App;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog that in Dialogs List. Each object contain Name, Icon, last Message and time of it.
 */
public class Dialog {
    private String name;
    private String chatId;
    private boolean isP2p;
    private String iconurl;
    private String desc;
    private Date lastTime;
    private String lastMessageText;
    private String key;
    /**
     * history and members start as empty lists, so a record without those keys still yields
     * iterable lists.
     */
    private List<FMessage> history = new ArrayList<>();
    private List<ChatMember> members = new ArrayList<>();
    /**
     * setCountUnread keeps this at zero or above.
     */
    private int countUnread = 0;
    private String type;
    private boolean isCompany = false;
    private boolean isFavorite;
    private boolean isDisableNotification;
    private boolean isDeleted = false;
    private String companyId = "";

    public Dialog() {

    }

    /**
     * optString yields empty strings for chatName, chatId, chatDesc and chatPhoto when absent,
     * while type stays null and companyId empty unless present. isFavorite is reset to false, and
     * the parsed result is logged together with its source JSON.
     */
    public Dialog(JSONObject jo) {
        name = jo.optString("chatName");
        isP2p = jo.optBoolean("p2p", false);
        if (jo.has("type")) {
            type = jo.optString("type");
        }
        if (jo.has("companyId")) {
            companyId = jo.optString("companyId");
        }

        if (jo.has("last_time")) {
            try {
                // last_time is read as a string of epoch milliseconds; any parse failure is
                // tracked and lastTime stays null, which getLastMsgTime reports as 0.
                lastTime = new Date(Long.parseLong(jo.optString("last_time")));
            } catch (Exception e) {
                App.track(e);
            }
        }
        chatId = jo.optString("chatId");
        if (jo.has("last_mess")) {
            // Only the label text of the last message is kept, not the FMessage object.
            FMessage fm = new FMessage(jo.optJSONObject("last_mess"));
            lastMessageText = fm.getStringMessageLabel();
        }
        if (jo.has("members")) {
            JSONArray arr = jo.optJSONArray("members");
            for (int i = 0; i < arr.length(); i++) {
                ChatMember cm = new ChatMember(arr.optJSONObject(i));
                members.add(cm);
            }
        }
        // users entries are appended after members entries, so a record carrying both arrays lists
        // every entry of each, duplicates included.
        if (jo.has("users")) {
            JSONArray arr = jo.optJSONArray("users");
            for (int i = 0; i < arr.length(); i++) {
                ChatMember cm = new ChatMember(arr.optJSONObject(i));
                members.add(cm);
            }
        }
        desc = jo.optString("chatDesc");
        iconurl = jo.optString("chatPhoto");
        if (jo.has("history")) {
            JSONArray arr = jo.optJSONArray("history");
            for (int i = 0; i < arr.length(); i++) {
                FMessage fm = new FMessage(arr.optJSONObject(i));
                history.add(fm);
            }
        }
        isFavorite = false;
        App.log("from json " + jo + "\n dialog parsed:" + this);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void addMember(ChatMember m) {
        members.add(m);
    }

    public List<ChatMember> getMembers() {
        return members;
    }

    public void setHistory(List<FMessage> history) {
        this.history = history;
    }

    public String getName() {
        return name;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String id) {
        this.chatId = id;
    }

    /**
     * Stores the given list itself, so later addMember calls change the caller's list.
     */
    public void setMembers(List<ChatMember> members) {
        this.members = members;
    }

    public int getCountUnread() {
        return countUnread;
    }

    public void setCountUnread(int countUnread) {
        // Negative counts are clamped, e.g. -3 is stored as 0.
        if (countUnread < 0) countUnread = 0;
        this.countUnread = countUnread;
    }

    public boolean isDisableNotification() {
        return isDisableNotification;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDisableNotification(boolean isDisableNotification) {
        this.isDisableNotification = isDisableNotification;
    }

    /**
     * Get text message of Dialog.
     *
     * @return Last message.
     */
    public String getLastMessage() {
        if (lastMessageText == null)
            return "";
        else {
            return lastMessageText;
        }
    }

    /**
     * A dialog with no known time reports 0, which places it after every dialog with a positive
     * time in sort.
     */
    public long getLastMsgTime() {
        return lastTime != null ? lastTime.getTime() : 0L;
    }

    public void setLastMsgTime(long t) {
        lastTime = new Date(t);
    }

    /**
     * Get avatar URL of Dialog.
     *
     * @return avatar URL.
     */
    public String getIconUrl() {
        return iconurl;
    }

    /**
     * Get description of Dialog.
     *
     * @return description.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Sorts in place: favorites come before non-favorites, and within each group the later
     * last-message time comes first. For example, with times 9 and 5 and neither a favorite,
     * compare returns -1 when the time-9 dialog is on the left, so it goes first; a favorite on
     * the left against a non-favorite also gives -1.
     */
    public static void sort(List<Dialog> dialogs) {
        Collections.sort(dialogs, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog lhs, Dialog rhs) {

                return (lhs.isFavorite == rhs.isFavorite
                        //date
                        ? (rhs.getLastMsgTime() < lhs.getLastMsgTime() ? -1
                        : (rhs.getLastMsgTime() > lhs.getLastMsgTime() ? 1 : 0))
                        : Boolean.valueOf(rhs.isFavorite).compareTo(lhs.isFavorite));
            }
        });
    }

    public void setIconUrl(String iconurl) {
        this.iconurl = iconurl;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessageText = lastMessage;
    }

    public boolean isP2p() {
        return isP2p;
    }

    public void setP2p(boolean p2p) {
        isP2p = p2p;
    }

    @Override
    public String toString() {
        return "Dialog{" +
                "name='" + name + '\'' +
                ", chatId='" + chatId + '\'' +
                ", isP2p='" + isP2p + '\'' +
                ", iconurl='" + iconurl + '\'' +
                ", desc='" + desc + '\'' +
                ", lastTime=" + lastTime +
                ", lastMessageText='" + lastMessageText + '\'' +
                ", history=" + history +
                ", members=" + Arrays.toString(members.toArray(new ChatMember[members.size()])) +
                ", countUnread=" + countUnread +
                ", type=" + type +
                ", companyId=" + companyId +
        '}';
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isCompany() {
        return isCompany;
    }

    public void setIsCompany(boolean isCompany) {
        this.isCompany = isCompany;
    }

    /**
     * Operator chats are those whose type equals oper exactly; a null type gives false.
     */
    public boolean isOperator() {
        return type != null && type.equals("oper");
    }

    public String getCompanyClientId() {
        // Yields empty unless chatId contains +. Otherwise every occurrence of companyId and of +
        // is removed, e.g. chatId c1+42 with companyId c1 gives 42.
        return chatId != null && chatId.contains("+") ? chatId.replace(companyId, "").replace("+", "") : "";
    }
}
