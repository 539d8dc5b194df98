package mobi.evvato.voice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.evvato.voice.adapters.ComboContactListAdapter;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.UserHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * This device signed in with an address book of Bob (a user) and Carol and Dan (no users); Eve is
 * a user outside the book.
 */
abstract class ContactsSupport extends AppTestBase {

    static final String ME = "+380509990000", BOB = "+380501112233", CAROL = "+380507770001", EVE = "+380504445566";


    /** The address book: contact id, name, number. */
    public static class PhoneBook extends ContentProvider {
        static final Object[][] ROWS = {{11, "Bob", "+380 50 111 22 33"}, {12, "Carol", CAROL}, {13, "Dan", "+380507770002"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : ROWS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? r[0]
                            : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? r[1] : r[2];
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    String me, bobId, eveId;
    ServerReplacement.Client bob, eve;
    volatile int syncs, echoes;

    /** Bob and Eve exist, this device signs in with the address book and syncs it. */
    void people() throws Exception {
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        bob = server.client("bob");
        bobId = bob.register(BOB, "Bob");
        eve = server.client("eve");
        eveId = eve.register(EVE, "Eve");
        Bus.getInstance().register(e -> syncs++, "SyncContactsResponseEvent");
        Bus.getInstance().register(e -> echoes++, "SetContactEvent");
        me = signIn(ME);
        waitFor("the sync", () -> syncs > 0);
    }

    /** Allows for a loaded machine: the chat list's work spans several threads and the server. */
    @Override
    protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
        waitFor(what, cond, 30000);
    }

    /** Waits until the contact syncs asked for are done and no other starts for a while. */
    void quiet(int expected) throws Exception {
        waitFor("the syncs", () -> syncs >= expected);
        for (int seen = -1; seen != syncs || pref().getBoolean("ct_syncing", false); ) {
            seen = syncs;
            for (int i = 0; i < 15; i++) {
                frame();
                Thread.sleep(20);
            }
        }
    }

    /** The server's view of a user, as a search or lookup returns it. */
    ChatUser user(String id) throws Exception {
        return new ChatUser(bob.call("getUser", new JSONObject().put("userId", id)).getJSONObject("user"));
    }

    interface Step {
        void run() throws Exception;
    }

    /** Does what changes a contact and waits until the server's answer reaches the app. */
    void changed(Step r) throws Exception {
        int n = echoes;
        r.run();
        waitFor("the server's answer", () -> echoes > n);
    }

    /** The first view under v of that class and/or with that description or button text. */
    static View find(View v, Class<?> cls, String text) {
        if ((cls == null || cls.isInstance(v)) && (text == null || text.contentEquals(String.valueOf(v.getContentDescription()))
                || v instanceof Button && text.contentEquals(((Button) v).getText())))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (f != null)
                return f;
        }
        return null;
    }

    /** The chat list on the main screen, once its groups are built. */
    AcDrawer openContacts() throws Exception {
        pref().edit().putBoolean("load_page", true).commit();
        int before = syncs;
        final AcDrawer d = open(AcDrawer.class).get();
        waitFor("the groups", () -> tabs(d).getTabWidget().getChildCount() == 5 && d.findViewById(R.id.loading_modules).getVisibility() == View.GONE);
        quiet(before + 1);
        return d;
    }

    TabHost tabs(AcDrawer d) {
        return d.findViewById(android.R.id.tabhost);
    }

    void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The list on the pager page of that group (its tab is chosen first), or null. */
    RecyclerView page(AcDrawer d, int group) throws Exception {
        View v = pageView(d, group);
        return v instanceof RecyclerView ? (RecyclerView) v : null;
    }

    View pageView(AcDrawer d, int group) throws Exception {
        tabs(d).setCurrentTab(group);
        frame();
        ViewPager pager = tabs(d).findViewById(R.id.pager);
        Field pos = ViewPager.LayoutParams.class.getDeclaredField("position");
        pos.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (pos.getInt(v.getLayoutParams()) == group)
                return v;
        }
        return null;
    }

    List<String> names(AcDrawer d, int group) throws Exception {
        List<String> n = new ArrayList<>();
        RecyclerView rv = page(d, group);
        for (int i = 0; rv != null && i < rv.getAdapter().getItemCount(); i++)
            n.add(((ComboContactListAdapter) rv.getAdapter()).getItem(i).getName());
        return n;
    }

    /** The row of that name on a group's page, laid out. */
    View row(AcDrawer d, int group, String name) throws Exception {
        RecyclerView rv = page(d, group);
        int at = names(d, group).indexOf(name);
        frame();
        rv.scrollToPosition(at);
        frame();
        return rv.findViewHolderForAdapterPosition(at).itemView;
    }

    /** Names in the search list (headers skipped). */
    List<String> searchNames(AcDrawer d) {
        ListView lv = d.findViewById(R.id.list_common);
        List<String> n = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o != null)
                n.add(((UserHolder) o).getName());
        }
        return n;
    }

    /** Lets animations run to their end, a frame at a time as the app's threads see it. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            frame();
            Thread.sleep(10);
        }
    }

    /** Long-presses a row's root, then taps the button it uncovered. */
    void slideAndTap(View row, int root, int button) throws InterruptedException {
        row.findViewById(root).performLongClick();
        settle();
        row.findViewById(button).performClick();
        settle();
    }

    /** Opens the search field of the chat list and types. */
    void search(AcDrawer d, String text) throws InterruptedException {
        View header = d.findViewById(R.id.headerHolder);
        header.findViewById(R.id.label).performClick();
        settle();
        ((EditText) header.findViewById(R.id.filter)).setText(text);
        idle();
    }

    /** The search list's row of that name, laid out. */
    View searchRow(AcDrawer d, String name) {
        ListView lv = d.findViewById(R.id.list_common);
        int at = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o != null && ((UserHolder) o).getName().equals(name))
                at = i;
        }
        frame();
        return lv.getChildAt(at - lv.getFirstVisiblePosition());
    }

    String bell(AcDrawer d, int tab) {
        View t = tabs(d).getTabWidget().getChildTabViewAt(tab);
        View b = t.findViewById(R.id.tv_bell);
        return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : "";
    }

    boolean tabShown(AcDrawer d, int tab) {
        return tabs(d).getTabWidget().getChildTabViewAt(tab).getVisibility() == View.VISIBLE;
    }
}
