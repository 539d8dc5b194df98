package mobi.evvato.voice.connectors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.App;

/**
 * The device address book: the owner's name and the phone numbers a contact sync sends. Without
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
     * Every phone number of the address book, as written there.
     */
    public static List<String> getPhones(Context ctx) {
        List<String> phones = new ArrayList<>();
        try {
            Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    phones.add(c.getString(0));
                }
                c.close();
            }
        } catch (Exception e) {
            App.log("address book not readable: " + e);
        }
        return phones;
    }
}
