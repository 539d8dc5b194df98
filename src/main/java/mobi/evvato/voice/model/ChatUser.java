/*
 * Holds one chat contact's profile and builds it from several JSON shapes: a full top-level
 * record, a record nested under a user key, a merge that keeps an older instance's values for keys
 * the new JSON lacks, and an error reply carrying a ct object. The instance initializer first
 * gives every string field an empty value, so each constructor and factory overwrites only what it
 * finds. Data leaves the object through toJson and through Parcel writing and reading, which must
 * keep one field order. Sorting, equality and phone lookup key on name, userId and the contacts
 * list.
 */
package mobi.evvato.voice.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.voice.App;
import mobi.evvato.voice.connectors.CtConnector;
import mobi.evvato.voice.tool.Tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser implements Parcelable {

    /**
     * Android rebuilds instances through this from a Parcel; createFromParcel runs the Parcel
     * constructor, which reads fields in the order writeToParcel wrote them.
     */
    public static final Creator CREATOR = new Creator() {
        public ChatUser createFromParcel(Parcel in) {
            return new ChatUser(in);
        }

        public ChatUser[] newArray(int size) {
            return new ChatUser[size];
        }
    };
    /**
     * Fixed userId given to the local account by getMyChatUser; it is a mutable static, so
     * reassigning it changes what later calls assign.
     */
    public static String USER_ID_MY = "me";
    private String name;
    private String iconUrl;
    private String category;
    private String description;
    private String address;
    private int localId;
    private boolean isFavorite;
    private String userId;
    private boolean isCompany;
    private boolean isOnline;
    private boolean isBlocked;

    /**
     * Starts as a copy-on-write list, so toJson, toString and getPhone can iterate while contacts
     * are added; getMyChatUser, readFromParcel and setContacts swap in other list types.
     */
    private List<Contact> contacts = new CopyOnWriteArrayList<>();

    /**
     * Decoded avatar, set only through setIcon or read back from a Parcel; no JSON form fills it.
     */
    private Bitmap icon;
    private String payKey;
    private String msgKey;
    private boolean isOwn;
    private String sipLogin;
    /**
     * Filled only by init from the full JSON form; toJson and the Parcel methods do not carry it.
     */
    private JSONArray actions;

    private String bar;

    {
        // Runs before every constructor body, so fields a parser skips stay empty rather than
        // null; isOwn and isOnline start true unless a parser or setter changes them.
        userId = "";
        address = "";
        isOwn = true;
        isOnline = true;
        category = "";
        name = "";
        iconUrl = "";
        description = "";
        payKey = "";
        msgKey = "";
        sipLogin = "";
        bar = "";
        actions = null;

    }

    public ChatUser() {

    }

    public ChatUser(Parcel in) {
        readFromParcel(in);
    }

    /**
     * isSimple selects initSimple, which reads fields nested under a user key, instead of init,
     * which reads them from the top level.
     */
    public ChatUser(JSONObject jo, boolean isSimple) {
        if (isSimple) {
            initSimple(jo);
        } else {
            this.init(jo);
        }
    }

    public ChatUser(JSONObject jo) {
        this(jo, false);
    }

    /**
     * Reads name, userId and contacts from jo.user and turns an empty name into Anonymous. isOwn
     * becomes false only if no JSONException was thrown earlier; on an exception the message is
     * logged and the fields already set are kept.
     */
    private void initSimple(JSONObject jo) {
        try {
            if (jo.has("user")) {
                name = jo.getJSONObject("user").optString("name");
                if (name == null || name.length() == 0) {
                    name = "Anonymous";
                }

            }

            if (jo.has("user") && jo.getJSONObject("user").has("userId")) {
                userId = jo.getJSONObject("user").optString("userId");

            }

            if (jo.has("user") && jo.getJSONObject("user").has("contacts")) {

                JSONObject user = jo.getJSONObject("user");
                this.addContactsFromJSON(user);

            }


            isOwn = false;

        } catch (JSONException exc) {
            App.log(ChatUser.class.getSimpleName(), exc.getMessage());
        }

    }

    /**
     * Appends parsed contacts to the current list rather than replacing it. An empty array adds
     * one placeholder with null value and type, so the list ends up non-empty; each element goes
     * through the Contact JSON constructor, which prefixes phone values with +.
     */
    private void addContactsFromJSON(JSONObject user) throws JSONException {
        JSONArray contactsArray = user.optJSONArray("contacts");
        if (contactsArray.length() == 0) {
            addContact(null, null);
        }
        for (int i = 0; i < contactsArray.length(); i++) {

            Contact c = new Contact(contactsArray.optJSONObject(i));
            contacts.add(c);
        }
    }

    /**
     * Parses the full top-level form. Keys checked with has keep the initializer's value when
     * absent (bar, isOwn, btcAddr, msgKey, actions), while photo, name, description, category and
     * address use optString and so become empty when missing. The three flags isCompany,
     * isFavorite and isBlocked are true only when the key exists and holds true.
     */
    private void init(JSONObject jo) {

        try {
            if (jo.has("contacts")) {
                this.addContactsFromJSON(jo);

            }


            userId = jo.optString("userId");
            if (jo.has("bar")) {
                bar = jo.optString("bar");
            }

            // clientRef arrives as a string and is parsed into localId, e.g. "42" gives 42; an
            // empty or absent value leaves localId at 0.
            if (jo.has("clientRef") && !jo.optString("clientRef").isEmpty()) {

                localId = Integer.parseInt(jo.optString("clientRef"));

            }
            iconUrl = jo.optString("photo");
            name = jo.optString("name");
            if (name == null || name.length() == 0) {
                name = "Anonymous";
            }

            // A top-level phone is added after the contacts from the array, so getPhone returns
            // the array's first phone when both exist.
            if (jo.has("phone")) {

                Contact c = new Contact();
                c.setType("phone");
                c.setValue((jo.optString("phone")));

                contacts.add(c);

            }

            if (jo.has("isOwn")) {
                isOwn = jo.optBoolean("isOwn");
            }
            if (jo.has("btcAddr")) {
                payKey = jo.optString("btcAddr");

            }
            if (jo.has("msgKey")) {
                msgKey = jo.optString("msgKey");
            }

            isCompany = jo.has("isCompany") && jo.optBoolean("isCompany");
            description = jo.optString("description");
            category = jo.optString("category");
            address = jo.optString("address");
            isFavorite = jo.has("isFavorite") && jo.optBoolean("isFavorite");
            isBlocked = jo.has("isBlocked") && jo.optBoolean("isBlocked");
            if (jo.has("actions")) {
                actions = jo.optJSONArray("actions");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses jsonObject as a full record, then copies from old each field whose key jsonObject
     * lacks, so a partial update keeps earlier values. isOnline always comes from old because the
     * JSON form never sets it.
     */
    public ChatUser(JSONObject jsonObject, ChatUser old) {

        this(jsonObject);
        if (old != null) {
            if (!jsonObject.has("userId")) userId = old.getUserId();
            // bar is also taken from old when the new value does not look like a JSON object by
            // containsBar, e.g. a new bar of '' or '{}' is replaced by old's.
            if (!jsonObject.has("bar") | !containsBar()) bar = old.getBar();
            if (!jsonObject.has("clientRef")) localId = old.getLocalId();
            if (!jsonObject.has("photo")) iconUrl = old.getIconUrl();
            if (!jsonObject.has("name")) name = old.getName();
            // The resulting list is the same instance old holds.
            if (!jsonObject.has("contacts")) contacts = old.getContacts();
            if (!jsonObject.has("isOwn")) isOwn = old.isOwn();
            if (!jsonObject.has("msgKey")) msgKey = old.getMsgKey();
            if (!jsonObject.has("btcAddr")) payKey = old.getPayKey();
            if (!jsonObject.has("isCompany")) isCompany = old.isCompany();
            if (!jsonObject.has("description")) description = old.getDescription();
            if (!jsonObject.has("category")) category = old.getCategory();
            if (!jsonObject.has("address")) address = old.getAddress();
            if (!jsonObject.has("isFavorite")) isFavorite = old.isFavorite();
            if (!jsonObject.has("isBlocked")) isBlocked = old.isBlocked();
            isOnline = old.isOnline();
        }

    }


    /**
     * Builds a user from an error-style reply, reading name, photo, userId and contacts from the
     * ct object only when a code key exists. If ct is missing, getJSONObject throws, the message
     * is logged and the result keeps the initializer defaults. Contacts from ct replace the list
     * wholesale; an absent or empty array gives an empty list.
     */
    public static ChatUser getUnknownChatUser(JSONObject jo) {
        ChatUser result = new ChatUser();
        try {
            if (jo.has("code")) {
                int code = jo.optInt("code");
                App.log("ChatUser parsing joObject", "code " + code);

                JSONObject user = jo.getJSONObject("ct");
                if (user != null) {
                    result.setName(user.optString("name"));
                    result.setIconUrl(user.optString("photo"));
                    result.setUserId(user.optString("userId"));

                    JSONArray contactsArray = user.optJSONArray("contacts");

                    List<Contact> contacts = new CopyOnWriteArrayList<>();

                    if (contactsArray != null && contactsArray.length() != 0) {

                        for (int i = 0; i < contactsArray.length(); i++) {

                            Contact c = new Contact(contactsArray.optJSONObject(i));
                            contacts.add(c);
                        }
                    }

                    result.setContacts(contacts);
                }


            }

            // Reached only without an exception; isOwn already starts true from the initializer,
            // so the returned user is own either way.
            result.setOwn(true);


        } catch (JSONException exc) {
            App.log(ChatUser.class.getSimpleName(), exc.getMessage());
        }


        return result;
    }

    /**
     * Serializes every scalar field, plus the contacts through Contact.toJson under
     * contactItemList. Several keys differ from those init reads, such as photoUrl instead of
     * photo and contactItemList instead of contacts. Any exception goes to App.track and the
     * partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {

            jo.put("userId", userId);
            jo.put("photoUrl", iconUrl);
            jo.put("name", name);
            jo.put("isCompany", isCompany);
            jo.put("clientRef", localId);
            jo.put("address", address);
            jo.put("description", description);
            jo.put("category", category);
            jo.put("isOwn", isOwn);
            jo.put("btcAddr", payKey);
            jo.put("msgKey", msgKey);
            jo.put("isFavorite", isFavorite);
            jo.put("isBlocked", isBlocked);
            jo.put("bar", bar);

            JSONArray cont = new JSONArray();

            for (Contact contact : contacts) {
                cont.put(contact.toJson());

            }
            jo.put("contactItemList", cont);

        } catch (Exception e) {
            App.track(e);
        }

        return jo;
    }

    /**
     * Appends a new Contact with the given value and type; both may be null, as
     * addContactsFromJSON passes them for its placeholder.
     */
    public void addContact(String value, String type) {
        Contact c = new Contact();
        c.setValue(value);
        c.setType(type);
        contacts.add(c);
    }

    /**
     * Builds the local account's entry anew on each call: userId is USER_ID_MY, the name comes
     * from the my_name preference with CtConnector.getMyName() as fallback, the photo from
     * url_photo (null when unset), and the online flag from Tool.isOnline. contacts is a fresh
     * empty ArrayList.
     */
    public static ChatUser getMyChatUser(Context context) {


        ChatUser cu = new ChatUser();
        cu.userId = USER_ID_MY;


        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        cu.name = shPref.getString("my_name", CtConnector.getMyName());
        cu.setIconUrl(shPref.getString("url_photo", null));
        cu.contacts = new ArrayList<>();
        cu.setOnline(Tool.isOnline(context));

        return cu;
    }

    public boolean isOwn() {
        return isOwn;
    }

    public void setOwn(boolean isOwn) {
        this.isOwn = isOwn;
    }

    /**
     * Returns Anonymous for a null or empty name, so callers such as sortChatUsers always get a
     * non-null string, even after setName(null).
     */
    public String getName() {
        if (name == null || name.length() == 0) {
            return "Anonymous";
        }

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean company) {
        isCompany = company;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    /**
     * Returns the live list, not a copy; changes through it affect this object and any instance
     * that shares the list through the merge constructor.
     */
    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public String getPayKey() {
        return payKey;
    }

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }


    /**
     * Maps null, which setBar or Parcel reading can leave, to empty so containsBar and the merge
     * constructor can call string methods on the result.
     */
    public String getBar() {
        return (bar == null) ? "" : bar;
    }

    public void setBar(String bar) {
        this.bar = bar;
    }

    public boolean containsBar() {
        return containsElement(getBar());
    }

    /**
     * Judges a string as a JSON object by shape only: it must start with { and be longer than two
     * characters, so '{}' gives false while '{"a":1}' gives true; the content is never parsed.
     */
    private boolean containsElement(String argJson) {
        if (argJson != null && argJson.startsWith("{") && argJson.length() > 2) {
            return true;
        } else return false;
    }

    @Override
    public String toString() {
        return "ChatUser{" +
                "name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", category='" + category + '\'' +
                ", description='" + description + '\'' +
                ", address='" + address + '\'' +
                ", localId=" + localId +
                ", userId='" + userId + '\'' +
                ", isCompany=" + isCompany +
                ", isOnline=" + isOnline +
                ", isOwn=" + isOwn +
                ", icon=" + icon +
                ", payKey=" + payKey +
                ", msgKey=" + msgKey +
                ", bar=" + bar +
                ", contacts=" + Arrays.toString(contacts.toArray(new Contact[contacts.size()])) +

                '}';
    }

    /**
     * Sorts in place by getName ignoring case, so empty names sort as Anonymous; a pair involving
     * a null element compares as equal.
     */
    public static void sortChatUsers(List<ChatUser> cus) {
        Collections.sort(cus, new Comparator<ChatUser>() {
            @Override
            public int compare(ChatUser lhs, ChatUser rhs) {
                return (lhs != null && rhs != null) ? lhs.getName().compareToIgnoreCase(rhs.getName()) : 0;
            }
        });

    }

    /**
     * Writes seventeen values in a fixed order that readFromParcel reads back one to one; adding,
     * removing or reordering a line here needs the same change there. isOwn and actions are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(iconUrl);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeInt(localId);
        dest.writeString(userId);
        // Each boolean travels as one byte, 1 for true and 0 for false; readFromParcel treats only
        // 1 as true.
        dest.writeByte((byte) (isCompany ? 1 : 0));
        dest.writeByte((byte) (isOnline() ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeByte((byte) (isBlocked ? 1 : 0));
        // writeList stores each Contact by its runtime type, and Contact is Serializable rather
        // than Parcelable, so it goes through Java serialization.
        dest.writeList(contacts);
        dest.writeParcelable(icon, 0);
        dest.writeString(payKey);
        dest.writeString(msgKey);
        dest.writeString(bar);
        dest.writeString(sipLogin);


    }

    /**
     * Runs from the Parcel constructor after the instance initializer, so a user read from a
     * Parcel has isOwn true and actions null.
     */
    private void readFromParcel(Parcel in) {
        name = in.readString();
        iconUrl = in.readString();
        category = in.readString();
        description = in.readString();
        address = in.readString();
        localId = in.readInt();
        userId = in.readString();
        isCompany = in.readByte() == 1;
        isOnline = in.readByte() == 1;
        isFavorite = in.readByte() == 1;
        isBlocked = in.readByte() == 1;

        // Replaces the copy-on-write list with a plain ArrayList before readList fills it.
        contacts = new ArrayList<>();
        in.readList(contacts, null);

        icon = in.readParcelable(Bitmap.class.getClassLoader());
        payKey = in.readString();
        msgKey = in.readString();
        bar = in.readString();
        sipLogin = in.readString();

    }

    /**
     * Returns an online company user for five fixed names, using the name as userId and a fixed
     * display name, and null for any other name, so callers must check the result.
     */
    public static ChatUser getRobot(String name) {

        ChatUser cu = new ChatUser();

        if ("privatbank".equals(name)) {
            cu.setUserId(name);
            cu.setName("PrivatBank");
            cu.setOnline(true);
            cu.setCompany(true);
        } else if ("liqpay".equals(name)) {
            cu.setUserId(name);
            cu.setName("LiqPay");
            cu.setOnline(true);
            cu.setCompany(true);
        } else if ("sender".equals(name)) {
            cu.setUserId(name);
            cu.setName("Sender");
            cu.setOnline(true);
            cu.setCompany(true);
        } else if ("finovate".equals(name)) {
            cu.setUserId(name);
            cu.setName("Finovate");
            cu.setOnline(true);
            cu.setCompany(true);
        } else if ("moneysendgift".equals(name)) {
            cu.setUserId(name);
            cu.setName("MoneySendGift");
            cu.setOnline(true);
            cu.setCompany(true);
        } else {
            cu = null;
        }
        return cu;
    }


    @Override
    public boolean equals(Object o) {
        // Equality uses userId alone, ignoring case, so two objects with the same id are equal
        // even if every other field differs; hashCode lowercases the id to match.
        return (o instanceof ChatUser) && ((ChatUser) o).getUserId().equalsIgnoreCase(userId);
    }

    /**
     * Hashes only what equals compares, the userId ignoring case.
     */
    @Override
    public int hashCode() {
        return userId != null ? userId.toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    public String getSipLogin() {
        return sipLogin;
    }

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    /**
     * Takes the value of the first contact whose type is phone in any letter case and adds + when
     * missing, e.g. 123 becomes +123; with no phone contact it returns empty.
     */
    public String getPhone() {
        String phone = "";
        for (Contact contact : contacts) {
            if ("phone".equalsIgnoreCase(contact.getType())) {
                phone = contact.getValue();
                break;
            }
        }
        if (!phone.isEmpty() && !phone.startsWith("+")) {
            phone = "+" + phone;
        }
        return phone;
    }

    public JSONArray getActions() {
        return actions;
    }
}
