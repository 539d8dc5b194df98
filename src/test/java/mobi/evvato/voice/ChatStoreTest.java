/*
 * Writes rows straight into the local SQLite store and checks how DbHelper reads and deletes them.
 * One test bulk-inserts a long chat and watches the table shrink after a page is read. The other
 * saves and deletes a user that has one contact.
 */
package mobi.evvato.voice;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.model.ChatUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The local store under a conversation: chat trimming and removing a user. */
public class ChatStoreTest extends AppTestBase {

    @Test
    public void aChatOfMoreThan1300MessagesIsTrimmedWhenRead() throws Exception {
        SQLiteDatabase w = DbHelper.getInstance().getWritableDatabase();
        // All 1500 inserts share one transaction, so they are committed together when it ends.
        w.beginTransaction();
        for (int i = 0; i < 1500; i++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", "l" + i);
            // Zero-padding to five digits keeps string order the same as numeric order, e.g.
            // "00999" sorts before "01000".
            cv.put("server_id", String.format("%05d", i));
            cv.put("t_chat", "user+bob");
            cv.put("t_class", "text.routerobot.sender");
            cv.put("t_model", "{\"text\":\"m" + i + "\"}");
            cv.put("t_from", "bob");
            cv.put("l_created", 1000L + i);
            cv.put("s_status", 4);
            w.insert("form_message", null, cv);
        }
        w.setTransactionSuccessful();
        w.endTransaction();
        // A read of the first page gives 20 rows, even though 1500 are stored.
        assertEquals(20, DbHelper.getInstance().getMessages("user+bob", 0).size());
        // The trim finishes after the read returns, so the count is polled until only those 20
        // rows are left.
        waitFor("the trim", () -> DatabaseUtils.queryNumEntries(w, "form_message") == 20);
    }

    @Test
    public void removingAUserRemovesItsContacts() {
        ChatUser cu = new ChatUser();
        cu.setLocalId(7);
        cu.setUserId("u7");
        cu.setName("Dan");
        cu.addContact("+380504444444", "phone");
        DbHelper.getInstance().saveChatUser(cu);
        DbHelper.getInstance().deleteChatUser(cu);
        assertNull(DbHelper.getInstance().findChatUserById("u7", false, 103));
        // The contact added at 161 lives in contact_item, and deleting the user leaves that table
        // empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(DbHelper.getInstance().getReadableDatabase(), "contact_item"));
    }
}
