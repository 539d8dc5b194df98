package mobi.evvato.voice.connectors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.App;
import mobi.evvato.voice.model.ChatUser;

/**
 * The device address book: the owner's name and the phone entries a contact sync sends. Without
 * the permission or the provider both come back empty.
 */
public class CtConnector {

    public interface IconLoadListener {
        void onLoad(Bitmap bmp);
    }

    /**
     * The display name of the address book's own profile, "" when there is none.
     */
    public static String getMyName() {
        String name = "";
        try {
            Cursor c = App.getInstance().getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && c.getString(0) != null) {
                    name = c.getString(0);
                }
                c.close();
            }
        } catch (Exception e) {
            App.log("no address book profile: " + e);
        }
        return name;
    }

    /**
     * Every phone entry of the address book as a user without a user id: the local id is the
     * address book's contact id, the phone is as written there.
     */
    public static List<ChatUser> getPhoneBook(Context ctx) {
        List<ChatUser> book = new ArrayList<>();
        try {
            Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    ChatUser cu = new ChatUser();
                    cu.setLocalId(c.getInt(0));
                    cu.setName(c.getString(1));
                    cu.addContact(c.getString(2), "phone");
                    book.add(cu);
                }
                c.close();
            }
        } catch (Exception e) {
            App.log("address book not readable: " + e);
        }
        return book;
    }
}
