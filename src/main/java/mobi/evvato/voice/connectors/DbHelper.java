/*
 * Keeps the app's local SQLite data: chat users with their contact items, dialogs with their
 * members, chat messages, per-company forms and notarization records, all behind one lazily
 * created helper instance. onCreate builds the newest schema in one pass, while onUpgrade replays
 * only the steps whose version guard is above the installed version. Public methods read and write
 * through the helper's cached database and convert rows with the private cursor-to-model and
 * ContentValues builders at the bottom of the class. Saving a message or a dialog also refreshes
 * derived data: the dialog's cached last message and time, its display name built from member
 * names, and the status of earlier messages in the same chat. Most methods are timed with
 * TimeMeter and report failures through App.track instead of throwing.
 */
package mobi.evvato.voice.connectors;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.R;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.Notarization;
import mobi.evvato.voice.tool.TimeMeter;
import mobi.evvato.voice.tool.Tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared helper over the file "db.sqlite3"; obtain it only through getInstance, since the
 * constructor is private.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static DbHelper instance;
    /**
     * Application context from App, used for string resources and for building the local user's
     * own ChatUser.
     */
    private Context ctx;
    private final boolean DEBUG = true;
    /**
     * Preference store read by getOperatorChats for the stored set of operator chat ids.
     */
    private final SynchronizedSharedPreferences sPref;


    /**
     * Schema version 16 must match the last guarded step in onUpgrade; raising it means adding a
     * new "oldVersion < 17" step there and the same change to init, so fresh and upgraded installs
     * end up with identical tables.
     */
    private DbHelper(Context ctx) {
        super(ctx, "db.sqlite3", null, 16);
        this.ctx = ctx;
        // init() returns the preferences object itself, which is why its result can be stored
        // directly in the final field.
        this.sPref = SynchronizedSharedPreferences.create(ctx).init();

    }

    /**
     * Uses App.getInstance() as the context, so callers never pass one; the first caller creates
     * the instance and all later callers share it.
     */
    public static DbHelper getInstance() {
        if (instance == null) {
            instance = new DbHelper(App.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so a fresh install gets the full
        // current schema from init and none of the onUpgrade steps.
        App.log(">>> DbHelper", "onCreate");
        init(db);
    }

    private void init(SQLiteDatabase db) {
        App.log(">>> DbHelper", "init");
        // comp_form holds at most one row per company user id only because setCompForm updates
        // before inserting; the table itself has no unique constraint.
        db.execSQL("CREATE TABLE comp_form (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_user_id TEXT NOT NULL, t_data TEXT ,t_data_view TEXT );");

        // t_chat is the chat id every dialog method keys on; l_l_time and t_l_msg cache the newest
        // message so dialog lists need no message query.
        db.execSQL("CREATE TABLE dialog (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_name TEXT, t_chat TEXT NOT NULL, t_icon_url TEXT, t_description TEXT, l_l_time LONG, i_is_p2p INTEGER, i_is_company INTEGER, i_is_favorite INTEGER, i_is_deleted INTEGER, i_disable_notification INTEGER, t_l_msg TEXT, t_type TEXT, t_company_id TEXT, t_chat_key TEXT, t_phone TEXT );");

        // chat_member has no key; saveDialog keeps it consistent by deleting all rows of a chat
        // and inserting the current members again.
        db.execSQL("CREATE TABLE chat_member (t_role TEXT NOT NULL, t_chat TEXT NOT NULL, t_user_id TEXT NOT NULL );");

        db.execSQL("CREATE TABLE notarizes (t_name TEXT NOT NULL, tx_id TEXT NOT NULL, time LONG );");

        // contact_item rows point at this table's _id through i_contact_id; b_visible is the
        // column that ChatUser's own flag maps to.
        db.execSQL("CREATE TABLE chat_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, bar TEXT, l_local_id LONG, server_id TEXT, t_user_id TEXT, t_name TEXT, t_icon_url TEXT, t_description TEXT, t_address TEXT, t_msg_key TEXT, t_pay_key TEXT, t_sip_login TEXT, i_is_online INTEGER DEFAULT 1, i_is_favorite INTEGER DEFAULT 0, i_is_blocked INTEGER DEFAULT 0, t_category TEXT, i_is_company INTEGER DEFAULT 0, b_visible INTEGER DEFAULT 1, bl_icon BLOB );");

        // _id here is a TEXT local message id and is not unique; the only uniqueness rule is the
        // composite index on server_id and t_chat created below.
        db.execSQL("CREATE TABLE form_message (_id TEXT, server_id TEXT , t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_from_icon TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, t_msg_pkey TEXT,i_encrypted INTEGER DEFAULT 0, s_status SHORT NOT NULL );");

        db.execSQL("CREATE TABLE contact_item (i_contact_id INTEGER NOT NULL, t_value TEXT, t_type TEXT );");

        //creating index
        db.execSQL("CREATE INDEX 'idx_id' ON 'chat_user' ('_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_local_id' ON 'chat_user' ('l_local_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_user_id' ON 'chat_user' ('t_user_id' ASC);");
        // One row per server id within a chat; an insert repeating a pair fails, which setFMessage
        // catches. SQLite treats NULLs as distinct in a unique index, so messages without a server
        // id never collide.
        db.execSQL("CREATE UNIQUE INDEX 'idx_server_id_composit' ON 'form_message' ('server_id' , 't_chat' ASC);");
        // Matches the lookups in updateChatStatus, which filter on chat, creation time and status
        // together.
        db.execSQL("CREATE INDEX 'idx_message_status' ON 'form_message' ('t_chat' , 'l_created' , 's_status' ASC);");
        // Matches the unread counts, which filter on chat, sender and status.
        db.execSQL("CREATE INDEX 'idx_unread_count' ON 'form_message' ('t_chat' , 't_from' , 's_status' ASC);");
        db.execSQL("CREATE INDEX 'idx_id_msg' ON 'form_message' ('_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_id_contact' ON 'contact_item' ('i_contact_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_dialog_chat_id' ON 'dialog' ('t_chat' ASC);");
        db.execSQL("CREATE INDEX 'idx_messages_chat_id' ON 'form_message' ('t_chat' ASC);");
        db.execSQL("CREATE INDEX 'idx_company_id' ON 'dialog' ('t_company_id' ASC);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            String sql = "ALTER TABLE chat_user ADD COLUMN i_is_blocked INTEGER DEFAULT 0;";
            db.execSQL(sql);
        }
        if (oldVersion < 3) {
            String sql = "ALTER TABLE chat_user ADD COLUMN t_msg_key TEXT;";
            db.execSQL(sql);
            sql = "ALTER TABLE chat_user ADD COLUMN t_pay_key TEXT;";
            db.execSQL(sql);
        }
        if (oldVersion < 4) {
            String sql = "ALTER TABLE form_message ADD COLUMN i_encrypted INTEGER DEFAULT 0;";
            db.execSQL(sql);
        }
        if (oldVersion < 5) {
            String sql = "ALTER TABLE chat_user ADD COLUMN bar TEXT;";
            db.execSQL(sql);
        }
        if (oldVersion < 6) {
            // Renaming keeps the old rows reachable while a table with the new definition is
            // created under the original name; they are copied back row by row and the temporary
            // table is dropped.
            db.execSQL("ALTER TABLE form_message RENAME TO form_message_temp ;");
            db.execSQL("CREATE TABLE form_message (_id TEXT, server_id TEXT PRIMARY KEY, t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, i_encrypted INTEGER DEFAULT 0, s_status SHORT NOT NULL );");

            Cursor c = db.rawQuery("SELECT * FROM form_message_temp", null);
            while (c.moveToNext()) {
                try {
                    FMessage message = fmFromCursor(c);
                    // Each row is written by update-then-insert keyed on its link id, so a second
                    // row with the same key overwrites the first instead of failing.
                    long line = db.update("form_message", cvFromMessage(message),
                            "server_id=?", new String[]{message.getLinkId()});
                    if (line == 0) {
                        db.insert("form_message", null, cvFromMessage(message));
                    }
                } catch (Exception e) {
                    App.track(e);
                }
            }
            c.close();
            db.execSQL(" DROP TABLE form_message_temp ;");
        }
        if (oldVersion < 7) {
            String sql = "ALTER TABLE dialog ADD COLUMN t_type TEXT;";
            db.execSQL(sql);
            sql = "ALTER TABLE dialog ADD COLUMN t_company_id TEXT;";
            db.execSQL(sql);
        }
        if (oldVersion < 8) {
            // Same rebuild pattern as the step for version 6, this time adding the composite
            // unique index so a server id only has to be unique inside its chat.
            db.execSQL("ALTER TABLE form_message RENAME TO form_message_temp ;");
            db.execSQL("CREATE TABLE form_message (_id TEXT, server_id TEXT KEY, t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, i_encrypted INTEGER DEFAULT 0, s_status SHORT NOT NULL );");
            db.execSQL("CREATE UNIQUE INDEX 'idx_server_id_composit' ON 'form_message' ('server_id' , 't_chat' ASC);");

            Cursor c = db.rawQuery("SELECT * FROM form_message_temp", null);
            while (c.moveToNext()) {
                try {
                    FMessage message = fmFromCursor(c);
                    long line = db.update("form_message", cvFromMessage(message),
                            "server_id=?", new String[]{message.getLinkId()});
                    if (line == 0) {
                        db.insert("form_message", null, cvFromMessage(message));
                    }
                } catch (Exception e) {
                    App.track(e);
                }
            }
            c.close();
            db.execSQL(" DROP TABLE form_message_temp ;");
        }
        if (oldVersion < 9) {
            String sql = "ALTER TABLE comp_form ADD COLUMN t_data_view TEXT;";
            db.execSQL(sql);
        }
        if (oldVersion < 10) {
            String sql = "ALTER TABLE chat_user ADD COLUMN t_sip_login TEXT;";
            db.execSQL(sql);
            sql = "ALTER TABLE form_message ADD COLUMN t_from_icon TEXT; ";
            db.execSQL(sql);
            // These three indexes are part of init, so upgraded installs get them here to match
            // fresh ones.
            db.execSQL("CREATE INDEX 'idx_message_status' ON 'form_message' ('t_chat' , 'l_created' , 's_status' ASC);");
            db.execSQL("CREATE INDEX 'idx_unread_count' ON 'form_message' ('t_chat' , 't_from' , 's_status' ASC);");
            db.execSQL("CREATE INDEX 'idx_id_contact' ON 'contact_item' ('i_contact_id' ASC);");
        }

        if (oldVersion < 11) { // add field company in dialogs table
            db.execSQL("ALTER TABLE dialog ADD COLUMN i_is_company INTEGER;");
            App.tm.exec(new Runnable() {
                @Override
                public void run() {
                    List<ChatUser> companies = getCompanyContacts();
                    for (ChatUser chatUser : companies) {
                        Tool.getP2PchatId(chatUser);
                    }
                }
            });
        }

        if (oldVersion < 12) {
            // Same definition as in init, so upgraded and fresh installs share one notarizes
            // layout.
            db.execSQL("CREATE TABLE notarizes (t_name TEXT NOT NULL, tx_id TEXT NOT NULL, time LONG );");
        }
        if (oldVersion < 13) { //create index
            // From here on every step adds only indexes or single columns that init already
            // contains.
            db.execSQL("CREATE INDEX 'idx_user_id' ON 'chat_user' ('t_user_id' ASC);");
        }
        if (oldVersion < 14) { //create index
            db.execSQL("CREATE INDEX 'idx_dialog_chat_id' ON 'dialog' ('t_chat' ASC);");
            db.execSQL("CREATE INDEX 'idx_messages_chat_id' ON 'form_message' ('t_chat' ASC);");
            db.execSQL("CREATE INDEX 'idx_company_id' ON 'dialog' ('t_company_id' ASC);");
        }
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE form_message ADD COLUMN t_msg_pkey TEXT;");
        }
        if (oldVersion < 16) {
            db.execSQL("ALTER TABLE dialog ADD COLUMN t_chat_key TEXT;");
        }
    }


    /**
     * The stored time is the moment of saving, set by cvFromNotarize, not a time carried by the
     * Notarization; saving the same record twice yields two rows.
     */
    public void saveNotarization(Notarization n) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = cvFromNotarize(n);
        db.insert("notarizes", null, cv);
    }

    /**
     * Returns every row in table order; if reading fails part way, the failure is reported and the
     * rows read so far are returned.
     */
    public List<Notarization> getNotarizations() {
        List<Notarization> notarizations = new ArrayList<>();
        try {
            Cursor c = getReadableDatabase().query("notarizes", null, null, null, null, null, null);
            while (c.moveToNext())
                notarizations.add(ntFromCursor(c));
            c.close();
        } catch (Exception e) {
            App.track(e);
        }
        return notarizations;
    }

    /**
     * Replaces the whole user list. Both deletes run inside the transaction, so if any insert
     * throws, endTransaction without setTransactionSuccessful rolls back the deletes too and the
     * old rows stay.
     */
    public void saveChatUsers(List<ChatUser> cus) {
        TimeMeter tm = new TimeMeter("saveChatUsers");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("chat_user", null, null);
        db.delete("contact_item", null, null);
        long id;
        try {
            for (ChatUser cu : cus) {
                // MAIN RECORD SAVING
                ContentValues cv = cvFromChatUser(cu);
                // insert returns the new row's _id, or -1 when it fails; contacts are linked only
                // to a positive id.
                id = db.insert("chat_user", null, cv);
                // SAVE CONTACTS
                if (id > 0) {
                    for (Contact contact : cu.getContacts()) {
                        // CONTACTS SAVING
                        cv = cvFromContact(id, contact);
                        db.insert("contact_item", null, cv);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        tm.end();
    }

    // if it true user was update
    public boolean saveChatUser(ChatUser cu) {
        TimeMeter tm = new TimeMeter("saveChatUser");
        boolean isUpdated = false;
        // A user with neither a positive local id nor a user id is not written and false is
        // returned.
        if (cu.getLocalId() > 0 || cu.getUserId() != null) {
            if ("auth_00000000-0000-0000-0000-000000000000".equals(cu.getUserId())) {
                App.log("~!!!~ update user: " + cu.getMsgKey());
            }
            ContentValues cv = cvFromChatUser(cu);
            SQLiteDatabase db = getWritableDatabase();
            long id = -1;
            String where = (cu.getLocalId() > 0 ? "l_local_id" : "t_user_id") + "=?";
            String[] wh = {cu.getLocalId() > 0 ? String.valueOf(cu.getLocalId()) : cu.getUserId()};
            // UPDATE ONE RECORD PROPERTIES
            if (db.update("chat_user", cv, where, wh) == 0) {
                id = db.insert("chat_user", null, cv);
            }
            // True when the update matched a row, and also when the insert failed, since both
            // leave id at -1.
            isUpdated = (id == -1);
            // IF USER WAS UPDATED, LOOK UP THE ID OF THE EXISTING ROW
            if (isUpdated) {
                // The update gave no row id, so the existing row is queried again to learn the _id
                // its contact rows must point to.
                Cursor cursor = db.query("chat_user", null, where, wh, null, null, null);
                if (cursor.moveToFirst())
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                cursor.close();
            }
            if (id > 0) {
                for (Contact contact : cu.getContacts()) {
                    // Contacts missing a value or a type are skipped; contact rows are matched by
                    // owner and type, so two contacts of the same type leave only the later one
                    // stored.
                    if (contact.getValue() != null && contact.getType() != null) {
                        // UPDATE OR INSERT ONE CONTACT
                        cv = cvFromContact(id, contact);
                        String whereC = "i_contact_id=? AND t_type=?";
                        String[] whC = {String.valueOf(id), contact.getType()};
                        if (db.update("contact_item", cv, whereC, whC) == 0) {
                            db.insert("contact_item", null, cv);
                        }
                    }
                }
            }
        }
        tm.end();
        return isUpdated;
    }

    public void deleteChatUser(ChatUser cu) {
        TimeMeter tm = new TimeMeter("deleteChatUser");
        SQLiteDatabase db = getWritableDatabase();
        db.delete("contact_item", "i_contact_id IN (SELECT _id FROM chat_user WHERE l_local_id=?)", new String[]{String.valueOf(cu.getLocalId())});
        // Removes the user row matched by its local id.
        db.delete("chat_user", "l_local_id=?", new String[]{String.valueOf(cu.getLocalId())});
        tm.end();
    }

    ///////// MESSAGES SECTION //////////

    public String getOppoPubKey(JSONObject model, String fromId, boolean my) {
        String pKey = null;
        if (model.has("pkey") && !my)
            pKey = model.optString("pkey");

        else if (fromId.startsWith("user+")) {
            String userId = fromId.substring("user+".length());
            ChatUser cu = findChatUserById(userId, false, 103);
            if (cu != null)
                pKey = cu.getMsgKey();
        }
        return pKey;
    }

    public List<ChatUser> getChatUsers() {
        TimeMeter tm = new TimeMeter("getChatUsers");
        List<ChatUser> chatUsers = new ArrayList<>();
        try {
            // Implicit join on chat_user._id = contact_item.i_contact_id; contact_item has no _id
            // column, so the bare name is unambiguous. Users without contact rows are left out.
            Cursor cursor = getReadableDatabase().query(
                    "chat_user , contact_item", null,
                    "b_visible=1 AND _id=i_contact_id",
                    null, null, null, "t_name ASC");
            // One ChatUser is built per joined row, so a user with three contact items appears
            // three times, each copy holding a single contact.
            while (cursor.moveToNext()) {
                // PUT USER FROM CURSOR
                ChatUser cu = cuFromCursor(cursor);
                List<Contact> contactList = new ArrayList<>();
                contactList.add(contactFromCursor(cursor));
                cu.setContacts(contactList);
                chatUsers.add(cu);

            }
            cursor.close();
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
        return chatUsers;
    }

    public List<ChatUser> getFavoriteContacts() {
        // Only the extra condition is given here; getChatUsersGroup adds the visibility and join
        // conditions.
        String where = "i_is_favorite =1";
        return getChatUsersGroup(where);
    }

    public List<ChatUser> getSenderContacts() {
        String where = "t_user_id!= '' AND " +
                "i_is_company !=1 AND " +
                "b_visible =1";
        return getChatUsersGroup(where);
    }

    public List<ChatUser> getCompanyContacts() {
        String where = "i_is_company =1 AND i_is_favorite !=1";
        return getChatUsersGroup(where);
    }

    public List<ChatUser> getNotSenderContacts() {
        String where = "t_user_id= '' AND i_is_favorite !=1";
        return getChatUsersGroup(where);
    }

    /**
     * partWhere is pasted into the SQL text unbound, so it must be fixed SQL from the methods
     * above. Like getChatUsers, each result holds one contact and a user repeats once per contact
     * row.
     */
    private List<ChatUser> getChatUsersGroup(String partWhere) {
        TimeMeter tm = new TimeMeter("getChatUsersGroup");
        List<ChatUser> chatUsers = new ArrayList<>();
        try {
            Cursor cursor = getWritableDatabase().query(
                    "chat_user , contact_item", null,
                    "b_visible = 1 AND " + partWhere + " AND _id = i_contact_id",
                    null, null, null, "t_name ASC");
            if (cursor.moveToFirst()) {
                do {
                    // PUT USER FROM CURSOR
                    ChatUser cu = cuFromCursor(cursor);
                    List<Contact> contactList = new ArrayList<>();
                    Contact contact = contactFromCursor(cursor);
                    contactList.add(contact);
                    cu.setContacts(contactList);
                    chatUsers.add(cu);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            App.track(e);
        }

        tm.end();
        return chatUsers;
    }

    /**
     * A negative parent id returns an empty list without querying; otherwise all contact rows
     * owned by that chat_user _id.
     */
    public List<Contact> getContacts(int parentId) {
        TimeMeter tm = new TimeMeter("getContacts");
        List<Contact> contactList = new ArrayList<>();
        if (parentId >= 0) {
            Cursor cursor = getReadableDatabase().query(
                    "contact_item", null,
                    "i_contact_id=?",
                    new String[]{String.valueOf(parentId)},
                    null, null, null);
            while (cursor.moveToNext()) {
                contactList.add(contactFromCursor(cursor));
            }
            cursor.close();
        }
        tm.end();
        return contactList;
    }

    /**
     * The local user's id, compared ignoring case, short-circuits to ChatUser.getMyChatUser
     * without touching the database. Otherwise the newest matching row wins, through ordering by
     * _id descending with limit 1.
     */
    public ChatUser findChatUserById(String id, boolean onlyVisible, int typeSearch) {
        TimeMeter tm = new TimeMeter("findChatUserById");
        ChatUser cu;
        if (ChatUser.USER_ID_MY.equalsIgnoreCase(id))
            cu = ChatUser.getMyChatUser(ctx);
        else {
            // 102 searches by local id, anything else by user id
            Cursor cursor = getReadableDatabase().query("chat_user", null,
                    typeSearch == 102 ?
                            "l_local_id=?" :
                            "t_user_id=?" + (onlyVisible ? " AND b_visible=1" : ""),
                    new String[]{id}, null, null, "_id DESC", "1");
            cu = null;
            int rowId;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cu = cuFromCursor(cursor);
                    // The row's _id is what its contact items reference, so it is read to load
                    // them through getContacts.
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    if (cu != null)
                        cu.setContacts(getContacts(rowId));
                }
                cursor.close();
            }
            tm.end();
        }
        return cu;
    }

    /**
     * Updates every row carrying this user id; the flag is written into the SQL as a 0 or 1
     * literal while the id is bound.
     */
    public void setChatUserStatus(String uid, boolean online) {
        TimeMeter tm = new TimeMeter("setChatUserStatus");
        try {
            getWritableDatabase().execSQL("UPDATE chat_user SET " +
                    "i_is_online = " + (online ? 1 : 0) + " WHERE " +
                    "t_user_id=?", new Object[]{uid});
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
    }

    /**
     * Scans the visible non-company users and returns the pay key of the first one owning a phone
     * contact equal to phone, ignoring case; phone must be non-null.
     */
    public String getBtcAddrByPhone(String phone) {
        TimeMeter tm = new TimeMeter("getBtcAddrByPhone");
        for (ChatUser user : this.getSenderContacts()) {
            for (Contact c : user.getContacts()) {
                if ("phone".equalsIgnoreCase(c.getType()) && phone.equalsIgnoreCase(c.getValue())) {
                    return user.getPayKey();
                }
            }
        }
        tm.end();
        return null;
    }

    /**
     * Returns one page of up to 20 messages of the chat, those created before firstMessageTime, or
     * the newest ones when it is 0 or less; a null chat id gives an empty list.
     */
    public List<FMessage> getMessages(final String chatId, long firstMessageTime) {
        TimeMeter tm = new TimeMeter("getMessages");
        List<FMessage> messages = new ArrayList<>();
        String olderThan = "";
        if (firstMessageTime > 0)
            olderThan = " AND l_created<" + firstMessageTime;
        if (chatId != null) {
            Cursor c = getReadableDatabase().query("form_message", null, "t_chat=? " + olderThan, new String[]{chatId},
                    null, null, "l_created DESC", String.valueOf(20));
            while (c.moveToNext()) {
                // WE GET QUERY FROM END, NOT FROM BEGIN DUE TO PAGINATION. TO MAKE A NATURAL ORDER, REVERSE THE LIST FIRST
                try {
                    // Rows come newest first; inserting each at index 0 makes the list oldest
                    // first. Rows at times 50, 40, 30 become [30, 40, 50], and the next page is
                    // asked for with 30.
                    messages.add(0, fmFromCursor(c));
                } catch (Exception e) {
                    App.track(e);
                }
            }
            if (DatabaseUtils.queryNumEntries(getReadableDatabase(), "form_message", "t_chat=?", new String[]{chatId}) > 1300 && messages.size() > 0) {
                final String lastMsgId = messages.get(0).getServerId();
                App.tm.exec(new Runnable() {
                    @Override
                    public void run() {
                        trimChat(chatId, lastMsgId);
                    }
                });

            }
            c.close();
        }
        tm.end();
        return messages;
    }

    /**
     * server_id is TEXT and the argument is bound as a string, so the less-than comparison is
     * textual.
     */
    private int trimChat(String chatId, String msgId) {
        TimeMeter tm = new TimeMeter("trimChat");
        int count = getWritableDatabase().delete("form_message", "server_id<? AND t_chat=?", new String[]{msgId, chatId});
        tm.end();
        return count;
    }

    ///////// DIALOGS SECTION //////////

    public void cleanBase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM dialog");
        db.execSQL("DELETE FROM chat_member");
        db.execSQL("DELETE FROM form_message");
        db.execSQL("DELETE FROM chat_user");
    }

    /**
     * Picks the first member whose role is not "operator", ignoring case, falling back to the
     * first member when all are operators; the dialog must be non-null and have at least one
     * member.
     */
    public ChatUser getCollocutor(Dialog dialog) {
        TimeMeter tm = new TimeMeter("getCollocutor");

        ChatMember foundMember = null;
        for (ChatMember cm : dialog.getMembers()) {
            if ( !"operator".equalsIgnoreCase(cm.getRole()) ) {
                foundMember = cm;
                break;
            }
        }
        if ( foundMember == null ) {
            foundMember = dialog.getMembers().get(0);
        }

        ChatUser cu = null;
        if (dialog != null) {
            cu = findChatUserById(foundMember.getUserId(), false, 103);
        }
        tm.end();
        return cu;

    }

    /**
     * A chat with no stored dialog counts as not peer-to-peer.
     */
    public boolean isChatP2P(String id) {
        TimeMeter tm = new TimeMeter("isChatP2P");
        Dialog dialog = findDialog(id, false, false);
        tm.end();
        if (dialog != null) return dialog.isP2p();
        else return false;
    }

    /**
     * Updates the stored flag only; a chat without a dialog row is left unchanged with no error.
     */
    public void updateDialogFavorite(String id, boolean favorite) {
        TimeMeter tm = new TimeMeter("updateDialogFavorite");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET " +
                    "i_is_favorite = " + (favorite ? 1 : 0) + " WHERE " +
                    "t_chat=?", new Object[]{id});
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
    }

    /**
     * Passing true writes 1 into i_disable_notification.
     */
    public void updateDialogNotification(String id, boolean notification) {
        TimeMeter tm = new TimeMeter("updateDialogNotification");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET " +
                    "i_disable_notification = " + (notification ? 1 : 0) + " WHERE " +
                    "t_chat=?", new Object[]{id});
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
    }

    public void updateDialogDeleted(String id, boolean deleted) {
        TimeMeter tm = new TimeMeter("updateDialogDeleted");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET " +
                    "i_is_deleted = " + (deleted ? 1 : 0) + " WHERE " +
                    "t_chat=?", new Object[]{id});
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
    }

    /**
     * A group dialog with a real name other than "New Chat" is left as is; peer-to-peer dialogs
     * are always renamed from their members.
     */
    public void updateDialogName(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogName");
        try {
            if (!dialog.isP2p() && dialog.getName() != null && dialog.getName().trim().length() > 0 && !dialog.getName().equalsIgnoreCase("New Chat"))
                return;  // name already in format, no change needed
            StringBuilder names = new StringBuilder();

            // Members without a local user are skipped. For Ann and Bob the builder holds "Ann,
            // Bob, " and the trailing two characters are cut to give "Ann, Bob".
            for (ChatMember cm : dialog.getMembers()) {
                ChatUser chatUser = findChatUserById(cm.getUserId(), false, 103);
                if (chatUser != null)
                    names.append(chatUser.getName()).append(", ");
            }
            if (names.length() >= 2) {
                dialog.setName(names.substring(0, names.length() - 2));
            }
            // The localized default name is used only when the name is an empty string; a null
            // name stays null.
            if (dialog.getName() != null && dialog.getName().isEmpty()) {
                dialog.setName(ctx.getString(R.string.dlg_new_chat));
            }
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
    }

    /**
     * Replaces all dialogs. clearHistory runs inside the same transaction, so messages and company
     * forms are also cleared and are restored along with the dialogs if an insert throws.
     */
    public void saveDialogs(List<Dialog> dialogs) {
        TimeMeter tm = new TimeMeter("saveDialogs");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        clearHistory();
        try {
            for (Dialog d : dialogs) {
                updateDialogName(d);
                db.insert("dialog", null, cvFromDialog(d));
                for (ChatMember cm : d.getMembers()) {
                    db.insert("chat_member", null, cvFromMembers(cm, d.getChatId()));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        tm.end();
    }

    /**
     * Order matters: stored user settings are copied before updateDialogWithCompany, so for a
     * peer-to-peer chat with a known collocutor that user's favorite flag overrides the stored
     * one.
     */
    public Dialog saveDialog(Dialog dialog) {
        TimeMeter tm = new TimeMeter("saveDialog");
        updateDialogName(dialog);
        updateFromOldDialog(dialog);
        updateDialogLastMessage(dialog);
        updateDialogWithCompany(dialog);

        ContentValues cv = cvFromDialog(dialog);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Upsert by chat id, then the member rows are replaced as a whole so removed members
            // disappear.
            if (db.update("dialog", cv, "t_chat=?",
                    new String[]{dialog.getChatId()}) == 0) {
                db.insert("dialog", null, cv);
            }
            db.delete("chat_member", "t_chat=?", new String[]{dialog.getChatId()});
            for (ChatMember cm : dialog.getMembers()) {
                db.insert("chat_member", null, cvFromMembers(cm, dialog.getChatId()));
            }
            db.setTransactionSuccessful();
        } catch ( Exception e ) {
            App.track(e);
        } finally {
            db.endTransaction();
        }
        tm.end();
        return dialog;
    }

    /**
     * An empty key is ignored and a null key throws; only an existing dialog row is updated,
     * nothing is inserted.
     */
    public void setDialogKey(String chatId, String key) {
        if (key.isEmpty()) {
            App.log("empty key");
            return;
        }
        TimeMeter tm = new TimeMeter("setDialogKey");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("t_chat_key", key);
        db.update("dialog", cv, "t_chat=?", new String[]{chatId});
        tm.end();
    }

    /**
     * Null when the chat has no dialog row or the row has no key.
     */
    public String getDialogKey(String chatId) {
        TimeMeter tm = new TimeMeter("getDialogKey");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("dialog", new String[]{"t_chat_key",},
                "t_chat=?",
                new String[]{chatId},
                null, null, null);
        String key = null;
        if (cursor.moveToFirst()) {
            key = cursor.getString(cursor.getColumnIndexOrThrow("t_chat_key"));
        }
        cursor.close();
        tm.end();
        return key;
    }

    /**
     * Only peer-to-peer dialogs take their company and favorite flags from the collocutor; dialogs
     * of type "oper" also take the icon of the user named by their company id.
     */
    private void updateDialogWithCompany(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogWithCompany");
        if (dialog.isP2p()) {
            ChatUser cu = getCollocutor(dialog);
            if (cu != null) {
                dialog.setIsCompany(cu.isCompany());
                dialog.setFavorite(cu.isFavorite());
            }
            if (dialog.getType() != null && dialog.getType().equals("oper")) {
                cu = findChatUserById(dialog.getCompanyId(), false, 103);
                if (cu != null)
                    dialog.setIconUrl(cu.getIconUrl());
            }
        }
        tm.end();
    }

    private void updateFromOldDialog(Dialog dialog) {   // to keep preferences of the user
        Dialog oldDlg = findDialog(dialog.getChatId(), false, false);
        if (oldDlg != null) {
            dialog.setFavorite(oldDlg.isFavorite());
            dialog.setDisableNotification(oldDlg.isDisableNotification());
            // The stored key replaces any key carried by the incoming dialog.
            dialog.setKey(oldDlg.getKey());
        }
    }

    private void updateDialogLastMessage(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogLastMessage");
        // Runs when either the time or the text is missing; getLastMessage must not be null here.
        // A chat with no messages leaves both values unchanged.
        if (dialog.getLastMsgTime() == 0 || dialog.getLastMessage().length() == 0) {

            // GOING THROUGH THE HISTORY TO FIND LAST MESSAGE TIME AND LAST MESSSAGE TEXT
            Cursor cursor = getReadableDatabase().query("form_message", null,
                    "t_chat=?", new String[]{dialog.getChatId()},
                    null, null, "l_created DESC", "1");
            while (cursor.moveToNext()) {
                try {
                    FMessage fm = fmFromCursor(cursor);
                    dialog.setLastMessage(fm.getStringMessageLabel());
                    dialog.setLastMsgTime(fm.getCreated());
                } catch (JSONException e) {
                    App.track(e);
                }
            }
            cursor.close();
        }
        tm.end();
    }

    /**
     * getDialog returns null for an unknown chat; both loaders accept null and do nothing, so the
     * result is null.
     */
    public Dialog findDialog(String chatId, boolean loadHistory, boolean loadChatMembers) {
        TimeMeter tm = new TimeMeter("findDialog");
        Dialog dialog = getDialog(chatId);
        if (loadChatMembers) {
            updateDialogChatMembers(dialog);
        }
        if (loadHistory) {
            updateDialogHistory(dialog);
        }
        tm.end();
        return dialog;
    }

    private void updateDialogHistory(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogHistory");
        if (dialog != null) {
            List<FMessage> fMessages = new ArrayList<>();
            // Loads the full history of the chat in ascending creation order, with no limit.
            Cursor cursor = getReadableDatabase().query("form_message", null,
                    "t_chat=?", new String[]{dialog.getChatId()},
                    null, null, "l_created");
            while (cursor.moveToNext()) {
                try {
                    fMessages.add(fmFromCursor(cursor));
                } catch (JSONException e) {
                    App.track(e);
                }
            }
            dialog.setHistory(fMessages);
            cursor.close();

        }
        tm.end();
    }

    private void updateDialogChatMembers(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogChatMembers");
        if (dialog != null) {
            Cursor cursor = getReadableDatabase().query("chat_member", null,
                    "t_chat=?", new String[]{dialog.getChatId()},
                    "t_user_id", null, null);
            List<ChatMember> chatMembers = new ArrayList<>();
            while (cursor.moveToNext())
                chatMembers.add(cmFromCursor(cursor));
            dialog.setMembers(chatMembers);
            cursor.close();
        }
        tm.end();
    }

    private Dialog getDialog(String id) {
        TimeMeter tm = new TimeMeter("getDialog");
        Dialog dialog = null;
        // Ordering by l_l_time only matters if several rows share the chat id; the first, with the
        // oldest cached time, is used.
        Cursor cursor = getReadableDatabase().query("dialog", null,
                "t_chat=?", new String[]{id}, null, null, "l_l_time");
        if (cursor.moveToFirst()) {
            dialog = dFromCursor(cursor);
        }
        cursor.close();
        tm.end();
        return dialog;
    }

    /**
     * Removes only the dialog row; its member rows and messages stay.
     */
    public void deleteDialog(String chatId) {
        TimeMeter tm = new TimeMeter("deleteDialog");
        getWritableDatabase().delete("dialog", "t_chat=?", new String[]{chatId});
        tm.end();
    }

    /**
     * Unread per dialog counts messages of the chat with status below 3 whose sender is not the
     * local user id, returned as i_count_unread for dFromCursor.
     */
    public List<Dialog> getOperatorDialogs(String operatorId) {
        TimeMeter tm = new TimeMeter("getOperatorDialogs");
        List<Dialog> dialogs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String query = "SELECT t_chat, i_is_p2p, "
                    + "i_is_company, i_is_favorite, "
                    + "i_is_deleted, i_disable_notification, "
                    + "t_name, l_l_time, "
                    + "t_icon_url, t_description, "
                    + "t_type, t_company_id, "
                    + "t_chat_key, t_l_msg, (SELECT COUNT(*) FROM "
                    + "form_message WHERE form_message.t_chat=dialog.t_chat AND s_status"
                    + " < 3"
                    + " AND t_from <> '" + ChatUser.USER_ID_MY + "') AS "
                    + "i_count_unread"
                    + " FROM dialog WHERE i_is_deleted=0 AND "
                    + "dialog.t_type='oper'";

            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                Dialog d = dFromCursor(cursor);
                dialogs.add(d);
            }
            cursor.close();
            if (!cursor.isClosed()){
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            db.endTransaction();
        }
        Dialog.sort(dialogs);
        tm.end();
        return dialogs;
    }

    public List<Dialog> getFavoriteDialogs() {
        String where = "i_is_favorite =1 ";
        return getParamDialogs(where);
    }

    public List<Dialog> getSenderDialogs() {
        String where = "i_is_p2p =1 AND "
                + "i_is_company =0 ";
        return getParamDialogs(where);
    }

    public List<Dialog> getCompanyDialogs() {
        String where = "i_is_p2p =1 "  // p2p
                + " AND i_is_company =1 ";

        return getParamDialogs(where);
    }

    public List<Dialog> getGroupDialogs() {
        String where = "i_is_p2p =0 ";
        return getParamDialogs(where);
    }

    /**
     * where is inserted unbound into the SQL, so it must be fixed text from the four methods
     * above. Deleted dialogs are excluded in SQL and operator dialogs in Java.
     */
    private List<Dialog> getParamDialogs(String where) {
        TimeMeter tm = new TimeMeter("getParamDialogs");
        List<Dialog> dialogs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String query = "SELECT "
                    + "t_chat, "
                    + "i_is_p2p, "
                    + "i_is_company, "
                    + "i_is_favorite, "
                    + "i_is_deleted, "
                    + "i_disable_notification, "
                    + "t_name, "
                    + "l_l_time, "
                    + "t_icon_url, "
                    + "t_description, "
                    + "t_type, "
                    + "t_company_id, "
                    + "t_chat_key, "
                    + "t_l_msg, "
                    + "(SELECT COUNT(*) FROM form_message WHERE form_message.t_chat=dialog.t_chat"
                    + " AND s_status < 3"
                    + " AND t_from <> '" + ChatUser.USER_ID_MY + "') AS i_count_unread"
                    + " FROM dialog WHERE " + where + " AND i_is_deleted=0";
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                Dialog dialog = dFromCursor(cursor);
                if (!dialog.isOperator()) {
                    dialogs.add(dialog);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            App.track(e);
        } finally {
            if ( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
            db.endTransaction();
        }
        Dialog.sort(dialogs);
        tm.end();
        return dialogs;
    }

    /**
     * fm's state must be non-null. Status is spread to earlier messages first, then emoji
     * processing runs before the row values are built so the stored content reflects it.
     */
    public void setFMessage(FMessage fm) {
        TimeMeter tm = new TimeMeter("setFMessage");
        if (!fm.getState().equals("invisible")) {
            updateChatStatus(fm);
        }
        Tool.proceedEmo(fm);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = cvFromMessage(fm);
        try {

            // The local id comes first; otherwise a message with a server id is matched by its
            // link id in the server_id column. A message with neither id stores no row.
            if (fm.getId() != null) {
                if (db.update("form_message", cv, "_id=?  AND t_chat=?",
                        new String[]{fm.getId(), fm.getChatId()}) == 0) {
                    db.insert("form_message", null, cv);
                }
            } else if (fm.getServerId() != null) {
                if (db.update("form_message", cv, "server_id=?  AND t_chat=?",
                        new String[]{fm.getLinkId(), fm.getChatId()}) == 0) {

                    // On insert the link id becomes the server id, both in the row and in the
                    // passed object.
                    fm.setServerId(fm.getLinkId());
                    cv.put("server_id", fm.getLinkId());
                    db.insert("form_message", null, cv);
                }
            }
            // Checked after the write; the check uses a strict greater-than, so a message sharing
            // the newest timestamp still counts as last and replaces the dialog's cached text and
            // time.
            if (checkFmessageIsLastInChat(fm)) {
                ContentValues cv1 = new ContentValues();
                cv1.put("t_l_msg", fm.getStringMessageLabel());
                cv1.put("l_l_time", fm.getCreated());
                db.update("dialog", cv1, "t_chat=?", new String[]{fm.getChatId()});
            }

        } catch (Exception ex) {
            App.log("duplicate message: " + fm);
            ex.printStackTrace();
        }
        tm.end();
    }


    /**
     * Status 5 applies only to the row with local id linkId whose status is still 0. Status 1 sets
     * status, time and server id on that row unconditionally.
     */
    public void setFMessageStatus(String linkId, String serverId, long time, int status) {
        TimeMeter tm = new TimeMeter("setFMessageStatus");
        int c = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();

            if (5 == status) {
                cv.put("s_status", 5);
                c = db.update("form_message", cv, "_id=? AND s_status = 0", new String[]{linkId});
            } else {
                if (1 == status) {
                    cv.put("s_status", 1);
                    cv.put("l_created", time);
                    cv.put("server_id", serverId);
                    c = db.update("form_message", cv, "_id=? ", new String[]{linkId});
                } else {
                    // here linkId holds the server id of the message
                    cv.put("s_status", status);
                    cv.put("server_id", serverId);
                    c = db.update("form_message", cv, "server_id=? AND s_status < " + status, new String[]{linkId});
                }
            }
            App.log("updated " + c + " messages with status " + status);
        } catch (Exception ex) {
            App.log("duplicate message");
            ex.printStackTrace();
        }
        tm.end();
    }


    /**
     * True when no message of the chat was created strictly later than this one.
     */
    private boolean checkFmessageIsLastInChat(FMessage fMessage) {
        TimeMeter tm = new TimeMeter("checkFmessageIsLastInChat");
        Cursor c = getWritableDatabase().query("form_message", null, "l_created>" + fMessage.getCreated() + " AND t_chat=?",
                new String[]{fMessage.getChatId()}, null, null, null);
        int count = c.getCount();
        c.close();
        tm.end();
        return count == 0;
    }

    /**
     * True when some message of the chat has fMessage's link id as its server id or its link id.
     */
    public boolean isFmessageLinked(FMessage f) {
        TimeMeter tm = new TimeMeter("isFmessageLinked");
        Cursor c = getWritableDatabase().query("form_message", null, "(server_id=? OR id_link=?) " +
            "AND t_chat=?", new String[]{f.getLinkId(), f.getLinkId(), f.getChatId()},
                null, null, null);
        int count = c.getCount();
        c.close();
        tm.end();
        return count != 0;

    }



    /**
     * The status reaches the newest message only through updateChatStatus, whose l_created<=
     * clause includes that row; returns the message, or null for an empty chat.
     */
    public FMessage updateChatStatus(String chatId, int status) {
        TimeMeter tm = new TimeMeter("updateChatStatus");
        Cursor cursor = getReadableDatabase().query("form_message", null,
                "t_chat=?", new String[]{chatId},
                null, null, "l_created DESC");
        FMessage fm = null;
        try {
            if (cursor.moveToFirst()) {
                fm = fmFromCursor(cursor);
            }
        } catch (Exception e) {
            App.track(e);
        } finally {
            cursor.close();
        }
        if (fm != null) {
            fm.setStatus(status);
            updateChatStatus(fm);
        }
        tm.end();
        return fm;
    }


    public void updateChatStatus(FMessage msg) {
        // -1 tells the overload to use the message's own status.
        updateChatStatus(msg, -1);
    }

    public void updateChatStatus(FMessage msg, int status) {
        TimeMeter tm = new TimeMeter("updateChatStatus");
        // Messages of the three membership classes spread no status; their class is only changed
        // on the object to "text.routerobot.sender", which callers that save it afterwards will
        // store.
        if (msg != null && msg.getFormClass() != null &&
                (msg.getFormClass().equals(".addChat.sender") ||
                        msg.getFormClass().equals(".delChat.sender") ||
                        msg.getFormClass().equals(".leaveChat.sender")))
            msg.setFormClass("text.routerobot.sender");
        else {
            ContentValues cv = new ContentValues();
            // msg must be non-null on this path. Only statuses 1 to 4 have a case; others write
            // nothing.
            status = status == -1 ? msg.getStatus() : status;
            cv.put("s_status", status);
            // Every message of the chat created at or before msg is raised from the listed lower
            // statuses. For status 2 at time 100, rows up to 100 at 0 or 1 become 2, rows already
            // at 3 stay.
            switch (status) {
                case 1: {
                    getWritableDatabase().update("form_message", cv,
                            "t_chat=? AND l_created<=? AND s_status=?",
                            new String[]{msg.getChatId(), String.valueOf(msg.getCreated()), String.valueOf(0)});
                    break;
                }
                case 2: {
                    getWritableDatabase().update("form_message", cv,
                            "t_chat=? AND l_created<=? AND (s_status=? OR s_status=?)",
                            new String[]{msg.getChatId(), String.valueOf(msg.getCreated()), String.valueOf(0), String.valueOf(1)});
                    break;
                }
                // Status 3 and 4 start from 1, so rows still at 0 are not raised by them.
                case 3: {
                    getWritableDatabase().update("form_message", cv,
                            "t_chat=? AND l_created<=? AND (s_status=? OR s_status=?)",
                            new String[]{msg.getChatId(), String.valueOf(msg.getCreated()), String.valueOf(1), String.valueOf(2)});
                    break;
                }
                case 4:{
                    getWritableDatabase().update("form_message", cv,
                            "t_chat=? AND l_created<=? AND (s_status=? OR s_status=? OR s_status=?)",
                            new String[]{msg.getChatId(), String.valueOf(msg.getCreated()), String.valueOf(1),
                                    String.valueOf(2), String.valueOf(3)});
                    break;
                }
            }
            tm.end();
        }
    }

    /**
     * View, proc id and server id are written only when present; status and creation time always
     * are, after the status is spread to earlier messages.
     */
    public void updateMessage(FMessage msg) {
        TimeMeter tm = new TimeMeter("updateMessage");
        ContentValues cv = new ContentValues();
        if (msg.getView() != null)
            cv.put("t_view", msg.getView().toString());
        if (msg.getProcId() != null)
            cv.put("id_proc", msg.getProcId());
        if (msg.getServerId() != null)
            cv.put("server_id", msg.getServerId());
        cv.put("s_status", msg.getStatus());
        cv.put("l_created", msg.getCreated());
        updateChatStatus(msg);
        // The row is found by local id, else by link id within the chat, else by server id within
        // the chat; with none of them nothing is written.
        if (!Tool.isEmptyString(msg.getId())) {
            getWritableDatabase().update("form_message", cv,
                    "_id=?",
                    new String[]{msg.getId()});
        } else if (!Tool.isEmptyString(msg.getLinkId())) {
            getWritableDatabase().update("form_message", cv,
                    "id_link=? AND t_chat=?",
                    new String[]{msg.getLinkId(), msg.getChatId()});
        } else if (!Tool.isEmptyString(msg.getServerId())) {
            getWritableDatabase().update("form_message", cv,
                    "server_id=? AND t_chat=?",
                    new String[]{msg.getServerId(), msg.getChatId()});
        }
        tm.end();
    }

    /**
     * byLinkId searches the server_id column, not id_link; the first match is returned, or null
     * when none or when the row cannot be parsed.
     */
    public FMessage findFMessage(String id, String chatId, boolean byLinkId) {
        TimeMeter tm = new TimeMeter("findFMessage");
        Cursor cursor = getReadableDatabase().query("form_message", null,
                (byLinkId ? "server_id" : "_id") + "=? AND "
                        + "t_chat=?", new String[]{id, chatId}, null, null, null);
        FMessage fm = null;
        try {
            if (cursor.moveToFirst()) {
                fm = fmFromCursor(cursor);
            }
        } catch (Exception e) {
            App.track(e);
        } finally {
            cursor.close();
        }
        tm.end();
        return fm;
    }

    /**
     * Unlike updateMessage, the server id is tried before the link id. Returns the number of rows
     * deleted, 0 when the message has no id.
     */
    public int deleteMessage(FMessage msg) {
        TimeMeter tm = new TimeMeter("deleteMessage");
        int c = 0;
        if (!Tool.isEmptyString(msg.getId())) {
            c = getWritableDatabase().delete("form_message", "_id=?", new String[]{msg.getId()});
        } else if (!Tool.isEmptyString(msg.getServerId())) {
            c = getWritableDatabase().delete("form_message", "server_id=? AND t_chat=?",
                    new String[]{msg.getServerId(), msg.getChatId()});
        } else if (!Tool.isEmptyString(msg.getLinkId())) {
            c = getWritableDatabase().delete("form_message", "id_link=? AND t_chat=?",
                    new String[]{msg.getLinkId(), msg.getChatId()});
        }
        tm.end();
        return c;
    }

    public List<ChatUser> getOperatorChats() {
        TimeMeter tm = new TimeMeter("getOperatorChats");
        Cursor cursor = null;
        List<ChatUser> chatUsers = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            // Joins operator dialogs that are not deleted with the user named by their company id;
            // contains relies on ChatUser equality to keep each user once.
            cursor = db.rawQuery("SELECT * FROM dialog, chat_user WHERE t_type = 'oper' AND i_is_deleted = 0 AND t_company_id=t_user_id", null);

            while (cursor.moveToNext()) {
                ChatUser chatUser = cuFromCursor(cursor);
                if (chatUser != null) {
                    if (!chatUsers.contains(chatUser)) {
                        chatUsers.add(chatUser);
                    }
                }
            }

            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if ( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
        } finally {
            db.endTransaction();
        }
        // create and add to operator list
        Set<String> operatorIdList = sPref.getStringSet("PREF_OPERATORS_CHATS");
        // When the join found fewer users than the stored id set, each id is resolved again;
        // unknown ones trigger a GetUserInfoRequest on the Bus and are not in this result.
        if (chatUsers.size() == 0 || chatUsers.size() < operatorIdList.size()) {

            for (String uid : operatorIdList) {
                ChatUser operator = this.findChatUserById(uid, false, 103);
                if (operator == null)
                    Bus.getInstance().post(new GetUserInfoRequest(uid));
                else {
                    if (!chatUsers.contains(operator))
                        chatUsers.add(operator);
                }
            }
        }
        tm.end();
        return chatUsers;
    }

    /**
     * One row per company id by update-then-insert; both the form and its view text are replaced
     * each time.
     */
    public void setCompForm(String companyUid, String form, String view) {
        TimeMeter tm = new TimeMeter("setCompForm 3");
        ContentValues cv = new ContentValues();
        cv.put("t_data", form);
        cv.put("t_user_id", companyUid);
        cv.put("t_data_view", view);
        if (getWritableDatabase().update("comp_form", cv,
                "t_user_id=?", new String[]{companyUid}) == 0) {
            getWritableDatabase().insert("comp_form", null, cv);
        }
        tm.end();
    }

    /**
     * Returns the stored form parsed into an FMessage, or null when there is no row, the text is
     * blank, or it is not valid JSON.
     */
    public FMessage getCompForm(String companyUid) {
        TimeMeter tm = new TimeMeter("setCompForm 1");
        FMessage form = null;
        Cursor c = getReadableDatabase().query("comp_form", null,
                "t_user_id=?", new String[]{companyUid}, null, null, null);
        if (c.moveToFirst()) {
            String data = c.getString(c.getColumnIndexOrThrow("t_data"));
            if (data != null && data.trim().length() > 0)
                try {
                    form = new FMessage(new JSONObject(data));
                } catch (JSONException e) {
                    App.track(e);
                }
        }
        tm.end();
        return form;
    }

    /**
     * Compares with the stored view text, not the form data. No row or a null view counts as
     * changed; stored "A" and form "A" give false.
     */
    public boolean isFormChanged(String companyUid, String form) {
        TimeMeter tm = new TimeMeter("isFormChanged");
        String storedView = null;
        Cursor c = getReadableDatabase().query("comp_form", null,
                "t_user_id=?", new String[]{companyUid}, null, null, null);
        if (c.moveToFirst()) {
            storedView = c.getString(c.getColumnIndexOrThrow("t_data_view"));
        }
        tm.end();
        return storedView == null || !form.equals(storedView);
    }

    /**
     * Clears messages, dialogs, members and company forms while users, contacts and notarizations
     * stay.
     */
    public void clearHistory() {
        getWritableDatabase().delete("form_message", null, null);
        getWritableDatabase().delete("dialog", null, null);
        getWritableDatabase().delete("chat_member", null, null);
        getWritableDatabase().delete("comp_form", null, null);
    }

    public void removeChatUserByServerId(ChatUser user) {
        TimeMeter tm = new TimeMeter("removeChatUserByServerId");
        // The user is kept but hidden, saved with b_visible 0, and the peer-to-peer dialog named
        // "user+" plus the user id is deleted.
        user.setOwn(false);
        saveChatUser(user);
        deleteDialog("user+" + user.getUserId());
        tm.end();
    }

    public void resetSettingsInChats() {
        TimeMeter tm = new TimeMeter("resetSettingsInChats");
        try {
            // Clears the disable flag on every dialog at once.
            getWritableDatabase().execSQL("UPDATE dialog SET i_disable_notification =0");
        } catch (Exception e) {
            App.track(e);
        }
        tm.end();
    }

    public int getBlockedUsersCount() {
        TimeMeter tm = new TimeMeter("getBlockedUsersCount");
        // Counts only visible users marked blocked.
        String where = "b_visible=1 AND i_is_blocked=1";
        int count = getReadableDatabase().query(
                "chat_user", null, where, null, null, null, "t_name ASC").getCount();
        tm.end();
        return count;
    }

    public List<ChatUser> getBlockedChatUsers() {
        TimeMeter tm = new TimeMeter("getBlockedChatUsers");
        List<ChatUser> chatUsers = new ArrayList<>();
        try {
            String where = "b_visible=1 AND i_is_blocked=1";
            Cursor cursor = getReadableDatabase().query(
                    "chat_user", null, where, null, null, null, "t_name ASC");
            while (cursor.moveToNext())
                chatUsers.add(cuFromCursor(cursor));
            cursor.close();
        } catch (Exception e) {
            App.track(e);
        }

        tm.end();
        return chatUsers;
    }


    ///////// CONVERT TO CONTENT VALUES METHODS SECTION ///////////

    private ContentValues cvFromContact(long id, Contact contact) {
        ContentValues cv = new ContentValues();
        cv.put("i_contact_id", id);
        cv.put("t_value", contact.getValue());
        cv.put("t_type", contact.getType());
        return cv;
    }


    ///////// CONVERT FROM CURSOR TO MODEL/OBJECTS SECTION ///////////

    private ChatUser cuFromCursor(Cursor c) {
        ChatUser cu = new ChatUser();
        cu.setUserId(c.getString(c.getColumnIndexOrThrow("t_user_id")));
        cu.setOwn(c.getInt(c.getColumnIndexOrThrow("b_visible")) == 1);
        cu.setLocalId(c.getInt(c.getColumnIndexOrThrow("l_local_id")));
        cu.setName(c.getString(c.getColumnIndexOrThrow("t_name")));
        cu.setIconUrl(c.getString(c.getColumnIndexOrThrow("t_icon_url")));
        cu.setDescription(c.getString(c.getColumnIndexOrThrow("t_description")));
        cu.setAddress(c.getString(c.getColumnIndexOrThrow("t_address")));
        cu.setCategory(c.getString(c.getColumnIndexOrThrow("t_category")));
        cu.setMsgKey(c.getString(c.getColumnIndexOrThrow("t_msg_key")));
        if (cu.getUserId().equals("auth_00000000-0000-0000-0000-000000000000")) {
            App.log("~!!!~ get from db: " + cu.getMsgKey());
        }
        cu.setPayKey(c.getString(c.getColumnIndexOrThrow("t_pay_key")));
        cu.setSipLogin(c.getString(c.getColumnIndexOrThrow("t_sip_login")));
        cu.setOnline(c.getInt(c.getColumnIndexOrThrow("i_is_online")) == 1);
        cu.setFavorite(c.getInt(c.getColumnIndexOrThrow("i_is_favorite")) == 1);
        cu.setBlocked(c.getInt(c.getColumnIndexOrThrow("i_is_blocked")) == 1);
        cu.setCompany(c.getInt(c.getColumnIndexOrThrow("i_is_company")) == 1);
        cu.setBar(c.getString(c.getColumnIndexOrThrow("bar")));
        // The icon is stored as encoded image bytes; a decode running out of memory is reported
        // and the user is returned without an icon.
        try {
            byte iconBytes[] = c.getBlob(c.getColumnIndexOrThrow("bl_icon"));
            if (iconBytes != null && iconBytes.length > 0) {
                cu.setIcon(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
            }
        } catch (OutOfMemoryError oof) {
            App.track(oof);
        }
        return cu;
    }

    /**
     * A null model becomes an empty JSON object; malformed model text throws JSONException to the
     * caller, which skips or reports the row.
     */
    private FMessage fmFromCursor(Cursor c) throws JSONException {
        return new FMessage(
                c.getString(c.getColumnIndexOrThrow("_id")),
                c.getString(c.getColumnIndexOrThrow("server_id")),
                c.getLong(c.getColumnIndexOrThrow("l_created")),
                c.getString(c.getColumnIndexOrThrow("t_from")),
                c.getString(c.getColumnIndexOrThrow("t_from_name")),
                c.getColumnIndex("t_from_icon") < 0 ? null : c.getString(c.getColumnIndex("t_from_icon")),
                new JSONObject(c.getString(c.getColumnIndexOrThrow("t_model")) == null ? "{}" :
                        c.getString(c.getColumnIndexOrThrow("t_model"))),
                c.getString(c.getColumnIndexOrThrow("t_chat")),
                c.getString(c.getColumnIndexOrThrow("t_class")),
                c.getString(c.getColumnIndexOrThrow("t_view")),
                c.getString(c.getColumnIndexOrThrow("id_link")),
                c.getString(c.getColumnIndexOrThrow("id_proc")),
                c.getColumnIndex("t_msg_pkey") < 0 ? null : c.getString(c.getColumnIndex("t_msg_pkey")),
                c.getInt(c.getColumnIndexOrThrow("s_status")),
                c.getString(c.getColumnIndexOrThrow("t_view_type")),
                c.getInt(c.getColumnIndexOrThrow("i_encrypted")) == 1
        );
    }

    private Notarization ntFromCursor(Cursor c) throws JSONException {
        return new Notarization(
                c.getString(c.getColumnIndexOrThrow("t_name")),
                c.getString(c.getColumnIndexOrThrow("tx_id")),
                c.getLong(c.getColumnIndexOrThrow("time"))
        );
    }

    private Dialog dFromCursor(Cursor c) {
        Dialog dialog = new Dialog();
        dialog.setChatId(c.getString(c.getColumnIndexOrThrow("t_chat")));
        dialog.setP2p(c.getInt(c.getColumnIndexOrThrow("i_is_p2p")) == 1);
        dialog.setIsCompany(c.getInt(c.getColumnIndexOrThrow("i_is_company")) == 1);
        dialog.setFavorite(c.getInt(c.getColumnIndexOrThrow("i_is_favorite")) == 1);
        dialog.setDeleted(c.getInt(c.getColumnIndexOrThrow("i_is_deleted")) == 1);
        dialog.setDisableNotification(c.getInt(c.getColumnIndexOrThrow("i_disable_notification")) == 1);
        dialog.setName(c.getString(c.getColumnIndexOrThrow("t_name")));
        dialog.setLastMsgTime(c.getLong(c.getColumnIndexOrThrow("l_l_time")));
        dialog.setIconUrl(c.getString(c.getColumnIndexOrThrow("t_icon_url")));
        dialog.setKey(c.getString(c.getColumnIndexOrThrow("t_chat_key")));
        dialog.setDesc(c.getString(c.getColumnIndexOrThrow("t_description")));
        dialog.setType(c.getString(c.getColumnIndexOrThrow("t_type")));
        // Only the raw dialog queries select i_count_unread; plain table queries such as getDialog
        // lack it and keep the dialog's default count.
        if (Arrays.asList(c.getColumnNames()).contains("i_count_unread"))
            dialog.setCountUnread(c.getInt(c.getColumnIndexOrThrow("i_count_unread")));
        dialog.setCompanyId(c.getString(c.getColumnIndexOrThrow("t_company_id")));

        String lastMsgTxt = c.getString(c.getColumnIndexOrThrow("t_l_msg"));
        // Text longer than 100 characters after trimming is cut to its first 100 and newlines
        // become spaces; shorter text is kept as stored, newlines included.
        if (lastMsgTxt != null && lastMsgTxt.trim().length() > 100)
            lastMsgTxt = lastMsgTxt.trim().substring(0, 100).replace('\n', ' ');
        dialog.setLastMessage(lastMsgTxt);
        return dialog;
    }

    private ContentValues cvFromNotarize(Notarization n) {
        ContentValues cv = new ContentValues();
        cv.put("t_name", n.getFname());
        cv.put("tx_id", n.getTxId());
        // The time is taken when the values are built, which is at save time.
        cv.put("time", System.currentTimeMillis());
        return cv;
    }

    private ContentValues cvFromMessage(FMessage m) {
        ContentValues cv = new ContentValues();
        cv.put("_id", m.getId());
        // Without a server id the column is left out, so an update keeps the stored one rather
        // than clearing it.
        if (m.getServerId() != null)
            cv.put("server_id", m.getServerId());
        // A creation time of 0 or less is replaced by the current time, since l_created is NOT
        // NULL and used for ordering.
        if (m.getCreated() > 0)
            cv.put("l_created", m.getCreated());
        else
            cv.put("l_created", System.currentTimeMillis());
        cv.put("t_from", m.getFrom());
        cv.put("t_from_name", m.getFromName());
        if (m.getFromPhoto() != null)
            cv.put("t_from_icon", m.getFromPhoto());
        cv.put("t_chat", m.getChatId());
        cv.put("t_class", m.getFormClass());
        cv.put("t_view", m.getView() == null ? null : m.getView().toString());
        cv.put("t_view_type", m.getViewType());
        cv.put("t_model", m.getModel() != null ? m.getModel().toString() : null);
        cv.put("id_link", m.getLinkId());
        cv.put("id_proc", m.getProcId());
        if (m.getPkey() != null) {
            cv.put("t_msg_pkey", m.getPkey());
        }
        cv.put("s_status", m.getStatus());
        // The boolean is stored as 1 or 0, which fmFromCursor reads back with == 1.
        cv.put("i_encrypted", m.isEncrypted());
        return cv;
    }

    private ContentValues cvFromChatUser(ChatUser cu) {
        ContentValues cv = new ContentValues();
        cv.put("l_local_id", cu.getLocalId());
        cv.put("t_user_id", cu.getUserId());
        cv.put("t_name", cu.getName());
        cv.put("b_visible", cu.isOwn() ? 1 : 0);
        cv.put("t_icon_url", cu.getIconUrl());
        cv.put("t_description", cu.getDescription());
        cv.put("t_address", cu.getAddress());
        cv.put("i_is_online", cu.isOnline() ? 1 : 0);
        cv.put("i_is_favorite", cu.isFavorite() ? 1 : 0);
        cv.put("i_is_blocked", cu.isBlocked() ? 1 : 0);
        cv.put("t_category", cu.getCategory());
        cv.put("i_is_company", cu.isCompany() ? 1 : 0);
        cv.put("t_msg_key", cu.getMsgKey());
        cv.put("t_pay_key", cu.getPayKey());
        cv.put("t_sip_login", cu.getSipLogin());

        cv.put("bar", cu.getBar());
        // Without an icon the bl_icon column is omitted, so an update keeps the stored image. PNG
        // is lossless, so the quality argument has no effect.
        if (cu.getIcon() != null) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            cu.getIcon().compress(Bitmap.CompressFormat.PNG, 100, bOut);
            byte bytes[] = bOut.toByteArray();
            cv.put("bl_icon", bytes);
        }
        if (cu.getLocalId() > 0) {
            cv.put("l_local_id", cu.getLocalId());
        }
        return cv;
    }

    private ContentValues cvFromDialog(Dialog dialog) {
        ContentValues cv = new ContentValues();
        cv.put("t_name", dialog.getName());
        cv.put("t_chat", dialog.getChatId());
        cv.put("i_is_p2p", dialog.isP2p() ? 1 : 0);
        cv.put("i_is_company", dialog.isCompany() ? 1 : 0);  //1 -> company , 0 -> not
        cv.put("t_type", dialog.getType());
        cv.put("t_company_id", dialog.getCompanyId());
        cv.put("i_is_favorite", dialog.isFavorite() ? 1 : 0);
        cv.put("i_is_deleted", dialog.isDeleted() ? 1 : 0);
        cv.put("t_chat_key", dialog.getKey());
        cv.put("i_disable_notification", dialog.isDisableNotification() ? 1 : 0);
        // The icon URL is written only when it starts with "http" and the description only when
        // non-empty, so updates never blank the stored values.
        if (dialog.getIconUrl() != null && dialog.getIconUrl().startsWith("http"))
            cv.put("t_icon_url", dialog.getIconUrl());
        if (dialog.getDesc() != null && dialog.getDesc().length() > 0)
            cv.put("t_description", dialog.getDesc());
        // Both the time and the text must be present to overwrite the cached last message;
        // getLastMessage must not be null when the time is non-zero.
        if (dialog.getLastMsgTime() != 0 && dialog.getLastMessage().length() != 0) {
            cv.put("l_l_time", dialog.getLastMsgTime());
            cv.put("t_l_msg", dialog.getLastMessage());
        }

        return cv;
    }

    private ChatMember cmFromCursor(Cursor c) {
        ChatMember m = new ChatMember();
        m.setRole(c.getString(c.getColumnIndexOrThrow("t_role")));
        m.setUserId(c.getString(c.getColumnIndexOrThrow("t_user_id")));
        return m;
    }

    /**
     * chatId is passed separately because ChatMember carries only role and user id.
     */
    private ContentValues cvFromMembers(ChatMember m, String chatId) {
        ContentValues cv = new ContentValues();
        cv.put("t_role", m.getRole());
        cv.put("t_chat", chatId);
        cv.put("t_user_id", m.getUserId());
        return cv;
    }

    private Contact contactFromCursor(Cursor c) {
        Contact contact = new Contact();
        contact.setValue(c.getString(
                c.getColumnIndexOrThrow("t_value")));
        contact.setType(c.getString(
                c.getColumnIndexOrThrow("t_type")));
        return contact;
    }


    ///////// DASHBOARD SECTION ///////////
    public int getCountUnreadMessanges() {
        // Counts messages in all chats with status below 3 not sent by the local user id.
        TimeMeter tm = new TimeMeter("getCountUnreadMessanges");
        Cursor cursor = getReadableDatabase().query("form_message", null,
                "s_status < ? AND t_from <> ?",
                new String[]{String.valueOf(3), ChatUser.USER_ID_MY},
                null, null, null);
        int count = cursor.getCount();
        App.log("~!~", "messages: " + count);
        tm.end();

        return count;
    }

    public int getCountUnreadDialogs() {
        TimeMeter tm = new TimeMeter("getCountUnreadDialogs");
        // Grouping by chat yields one row per chat holding such messages, so the row count is the
        // number of chats; five unread messages spread over two chats give 2.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM "
                        + "form_message WHERE s_status"
                        + " < 3"
                        + " AND t_from"
                        + " <> '" + ChatUser.USER_ID_MY + "'"
                        + " GROUP BY t_chat",
                null);
        int count = cursor.getCount();
        App.log("~!~", "dialogs: " + count);
        tm.end();
        return count;
    }

    // finds the sender of a message, asking the server for it when it is not known locally
    public ChatUser getClientUser(String usrId) {
        TimeMeter tm = new TimeMeter("getClientUser");
        ChatUser cUser = null;
        // Looks the user up first with any visibility, then again limited to visible rows.
        cUser = findChatUserById(usrId, false, 103);
        if (cUser == null) {
            cUser = findChatUserById(usrId, true, 103);
        }
        // An unknown user yields null after a GetUserInfoRequest is posted, so callers must handle
        // null and pick the user up once it arrives.
        if (cUser == null)
            Bus.getInstance().post(new GetUserInfoRequest(usrId));
        tm.end();
        return cUser;
    }

}
