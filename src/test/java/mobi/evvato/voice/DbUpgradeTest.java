/*
 * Tests DbHelper's persistence. One test saves each kind of record and reads it back after
 * restart(), which reopens the helper on the same file. The other test uses schema(v) to rebuild
 * the tables as version v had them. openVersion writes such a file with fixture rows, stamps it
 * with version v, and opens the helper on it so the upgrade runs. The test then checks that users,
 * chats, members and messages survive for each version from 1 to 15.
 */
package mobi.evvato.voice;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.Notarization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local store (DbHelper): what it keeps across restarts and across schema upgrades. */
public class DbUpgradeTest extends AppTestBase {

    /** A new process: the helper is opened again on the same file. */
    private static DbHelper restart() {
        // Closes the open database first, then clears the singleton field so getInstance builds a
        // new helper on the existing file.
        DbHelper.getInstance().close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        return DbHelper.getInstance();
    }

    @Test
    public void theStoreKeepsItsRecordsAcrossRestarts() throws Exception {
        DbHelper db = DbHelper.getInstance();
        // Saves one record of each kind the store keeps: a user with a contact, a group with two
        // members, a message, a company form and a notarization.
        db.saveChatUser(new ChatUser(new JSONObject("{userId:'bob',name:'Bob',contacts:[{type:'phone',value:'+380501112233'}]}")));
        db.saveDialog(new Dialog(new JSONObject("{chatId:'g1',chatName:'Team',members:[{userId:'bob',role:'user'},{userId:'me',role:'admin'}]}")));
        db.setFMessage(new FMessage(new JSONObject("{packetId:'p1',linkId:'p1',chatId:'g1',class:'text.routerobot.sender',created:1000,from:'bob',model:{text:'hi'}}")));
        db.setCompForm("acme", "{packetId:'f1',model:{a:1}}", "{v:2}");
        db.saveNotarization(new Notarization("deed.pdf", "tx1", 0));

        db = restart();
        ChatUser bob = db.findChatUserById("bob", false, 103);
        assertEquals("Bob", bob.getName());
        // The phone number comes back through the user's contact list.
        assertEquals("+380501112233", bob.getContacts().get(0).getValue());
        Dialog team = db.findDialog("g1", false, true);
        assertEquals("Team", team.getName());
        // Both members come back with the group.
        assertEquals(2, team.getMembers().size());
        assertEquals("hi", db.getMessages("g1", 0).get(0).getModel().getString("text"));
        assertEquals(1, db.getCompForm("acme").getModel().getInt("a"));
        assertEquals("tx1", db.getNotarizations().get(0).getTxId());
    }

    /** The tables as version v had them: init's, less what onUpgrade adds after v. */
    private static List<String> schema(int v) {
        // Each column or index added at a version is appended only when v is at least that
        // version. For example, v = 10 gives chat_user i_is_blocked, t_msg_key, t_pay_key, bar and
        // t_sip_login, but gives dialog no i_is_company, which needs 11.
        List<String> s = new ArrayList<>();
        s.add("CREATE TABLE comp_form (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_user_id TEXT NOT NULL, t_data TEXT"
                + (v >= 9 ? ", t_data_view TEXT" : "") + ")");
        s.add("CREATE TABLE dialog (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_name TEXT, t_chat TEXT NOT NULL, t_icon_url TEXT, "
                + "t_description TEXT, l_l_time LONG, i_is_p2p INTEGER, i_is_favorite INTEGER, i_is_deleted INTEGER, "
                + "i_disable_notification INTEGER, t_l_msg TEXT, t_phone TEXT" + (v >= 7 ? ", t_type TEXT, t_company_id TEXT" : "")
                + (v >= 11 ? ", i_is_company INTEGER" : "") + ")");
        s.add("CREATE TABLE chat_member (t_role TEXT NOT NULL, t_chat TEXT NOT NULL, t_user_id TEXT NOT NULL)");
        if (v >= 12)
            s.add("CREATE TABLE notarizes (t_name TEXT NOT NULL, tx_id TEXT NOT NULL, time LONG)");
        s.add("CREATE TABLE chat_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, l_local_id LONG, server_id TEXT, t_user_id TEXT, "
                + "t_name TEXT, t_icon_url TEXT, t_description TEXT, t_address TEXT, i_is_online INTEGER DEFAULT 1, "
                + "i_is_favorite INTEGER DEFAULT 0, t_category TEXT, i_is_company INTEGER DEFAULT 0, b_visible INTEGER DEFAULT 1, "
                + "bl_icon BLOB" + (v >= 2 ? ", i_is_blocked INTEGER DEFAULT 0" : "") + (v >= 3 ? ", t_msg_key TEXT, t_pay_key TEXT" : "")
                + (v >= 5 ? ", bar TEXT" : "") + (v >= 10 ? ", t_sip_login TEXT" : "") + ")");
        // server_id gets nothing before version 6, " PRIMARY KEY" for versions 6 and 7, and " KEY"
        // from version 8.
        s.add("CREATE TABLE form_message (_id TEXT, server_id TEXT" + (v >= 8 ? " KEY" : v >= 6 ? " PRIMARY KEY" : "")
                + ", t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_chat TEXT, "
                + "id_link TEXT, id_proc TEXT, t_view_type TEXT" + (v >= 4 ? ", i_encrypted INTEGER DEFAULT 0" : "")
                + ", s_status SHORT NOT NULL" + (v >= 10 ? ", t_from_icon TEXT" : "") + (v >= 15 ? ", t_msg_pkey TEXT" : "") + ")");
        s.add("CREATE TABLE contact_item (i_contact_id INTEGER NOT NULL, t_value TEXT, t_type TEXT)");
        s.add("CREATE INDEX 'idx_id' ON 'chat_user' ('_id' ASC)");
        s.add("CREATE INDEX 'idx_local_id' ON 'chat_user' ('l_local_id' ASC)");
        if (v >= 8)
            s.add("CREATE UNIQUE INDEX 'idx_server_id_composit' ON 'form_message' ('server_id' , 't_chat' ASC)");
        if (v >= 10) {
            s.add("CREATE INDEX 'idx_message_status' ON 'form_message' ('t_chat' , 'l_created' , 's_status' ASC)");
            s.add("CREATE INDEX 'idx_unread_count' ON 'form_message' ('t_chat' , 't_from' , 's_status' ASC)");
            s.add("CREATE INDEX 'idx_id_contact' ON 'contact_item' ('i_contact_id' ASC)");
        }
        if (v >= 13)
            s.add("CREATE INDEX 'idx_user_id' ON 'chat_user' ('t_user_id' ASC)");
        if (v >= 14) {
            s.add("CREATE INDEX 'idx_dialog_chat_id' ON 'dialog' ('t_chat' ASC)");
            s.add("CREATE INDEX 'idx_messages_chat_id' ON 'form_message' ('t_chat' ASC)");
            s.add("CREATE INDEX 'idx_company_id' ON 'dialog' ('t_company_id' ASC)");
        }
        return s;
    }

    /**
     * Takes alternating keys and values and stores each value as String.valueOf, so 1001 is stored
     * as "1001". Each key must be a String, and the array must have an even length or the last key
     * has no value.
     */
    private static ContentValues cv(Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2)
            cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return cv;
    }

    /** Writes a version-v database file holding a company, its p2p chat and two messages in it, then opens the helper on it. */
    private DbHelper openVersion(int v) {
        // Drops the helper so nothing holds the file open while it is replaced.
        DbHelper.getInstance().close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        File f = app.getDatabasePath("db.sqlite3");
        // Deletes the previous iteration's file, so each version starts empty.
        SQLiteDatabase.deleteDatabase(f);
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String sql : schema(v))
            db.execSQL(sql);
        // The row id returned by the insert links the company's contact_item row to it.
        long id = db.insert("chat_user", null, cv("t_user_id", "acme", "t_name", "Acme", "i_is_company", 1));
        db.insert("contact_item", null, cv("i_contact_id", id, "t_value", "+380441234567", "t_type", "phone"));
        db.insert("dialog", null, cv("t_chat", "user+acme", "t_name", "Acme", "i_is_p2p", 1));
        db.insert("chat_member", null, cv("t_role", "user", "t_chat", "user+acme", "t_user_id", "acme"));
        // Writes two messages, l1 and l2, created at 1001 and 1002, both in the company's direct
        // chat.
        for (int i = 1; i <= 2; i++)
            db.insert("form_message", null, cv("_id", "l" + i, "server_id", "p" + i, "id_link", "p" + i, "t_chat", "user+acme",
                    "t_class", "text.routerobot.sender", "t_model", "{text:'m" + i + "'}", "t_from", "acme", "l_created", 1000 + i, "s_status", 2));
        // The version is stamped before closing, so the helper that opens the file sees version v.
        db.setVersion(v);
        db.close();
        return DbHelper.getInstance();
    }

    /** Each version's messages, users and chats survive; from before 11 the company's chat gets marked as one. */
    @Test
    public void upgradingFromEachOlderSchemaKeepsItsMessages() throws Exception {
        // Covers each version from 1 to 15, each on a freshly written file.
        for (int v = 1; v < 16; v++) {
            DbHelper db = openVersion(v);
            List<FMessage> ms = db.getMessages("user+acme", 0);
            assertEquals("from version " + v, 2, ms.size());
            // The second message returned is m2, the one created later.
            assertEquals("m2", ms.get(1).getModel().getString("text"));
            assertTrue(db.findChatUserById("acme", false, 103).isCompany());
            assertEquals("acme", db.findDialog("user+acme", false, true).getMembers().get(0).getUserId());
            if (v < 11)
                waitFor("the company chat marked from version " + v, () -> db.findDialog("user+acme", false, false).isCompany());
        }
    }
}
