/*
 * Robolectric tests of the multi-contact picker in its two modes. In one, people are added to an
 * existing chat given by the "chat_id" and "sel_ids" extras; in the other, the black list is
 * chosen by a "mode_black_list" extra. Each test calls people(), opens the activity, waits in
 * list() for the adapter to fill, ticks rows by name and presses the right button. It then checks
 * toasts, finishing state, the result intent or DbHelper.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.events.ChangeContactsRequest;
import mobi.evvato.voice.model.ChatUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AcContactsMulti, the picker of several contacts. */
public class ContactsMultiTest extends ContactsSupport {

    /**
     * Waits for at least one row, then runs a frame so the ListView lays out the child views that
     * tick() clicks.
     */
    ListView list(Activity a) throws Exception {
        ListView lv = a.findViewById(R.id.content_list);
        waitFor("the contacts", () -> lv.getAdapter().getCount() > 0);
        frame();
        return lv;
    }

    /** Taps the row of that name. */
    void tick(ListView lv, String name) {
        // Every row with a matching name is clicked. The child index is offset by the first
        // visible position, so the row must be on screen. A second tap unticks, as done to Acme
        // below.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((ChatUser) lv.getAdapter().getItem(i)).getName().equals(name))
                lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(R.id.cb_state).performClick();
    }

    @Test
    public void addPeopleToAChatWithAtMostOneCompany() throws Exception {
        people();
        // Two companies linked to Bob are created on the server. Posting ChangeContactsRequest for
        // Eve and both companies stores them, and the wait on "acme" confirms they have arrived.
        server.operator("acme", "Acme", "+380441110001", bobId);
        server.operator("beta", "Beta", "+380441110002", bobId);
        Bus.getInstance().post(new ChangeContactsRequest(Arrays.asList(user(eveId), user("beta"), user("acme"))));
        waitFor("the new contacts", () -> DbHelper.getInstance().findChatUserById("acme", true, 103) != null);
        Activity a = open(AcContactsMulti.class, new Intent(app, AcContactsMulti.class).putExtra("chat_id", "user+" + bobId)
                .putStringArrayListExtra("sel_ids", new ArrayList<>(Arrays.asList(bobId)))).get();
        ListView lv = list(a);
        // Bob is preselected through sel_ids, yet pressing with nothing ticked shows the
        // select-user error.
        a.findViewById(R.id.btn_right).performClick();
        assertEquals(app.getString(R.string.error_select_user), ShadowToast.getTextOfLatestToast());
        tick(lv, "Beta");
        tick(lv, "Acme");
        a.findViewById(R.id.btn_right).performClick();
        // Two companies ticked at once are refused with error_many_company. Unticking Acme and
        // ticking Eve leaves one company, which is accepted.
        assertEquals(app.getString(R.string.error_many_company), ShadowToast.getTextOfLatestToast());
        tick(lv, "Acme");
        tick(lv, "Eve");
        a.findViewById(R.id.btn_right).performClick();
        // The picker finishes with RESULT_OK and a chat_id. That dialog then appears locally with
        // at least three members.
        waitFor("the new chat", () -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String chat = shadowOf(a).getResultIntent().getStringExtra("chat_id");
        waitFor("the chat here", () -> DbHelper.getInstance().findDialog(chat, false, true) != null
                && DbHelper.getInstance().findDialog(chat, false, true).getMembers().size() >= 3);
    }

    @Test
    public void unblockContactsFromTheBlackList() throws Exception {
        people();
        ChatUser b = DbHelper.getInstance().findChatUserById(bobId, true, 103);
        // Bob is blocked locally, then refreshed through changed() so the server's answer is
        // applied before the black list opens.
        b.setBlocked(true);
        DbHelper.getInstance().saveChatUser(b);
        changed(() -> Bus.getInstance().post(new ChangeContactRequest(bobId)));
        Activity a = open(AcContactsMulti.class, new Intent(app, AcContactsMulti.class).putExtra("mode_black_list", "")).get();
        ListView lv = list(a);
        // Only the blocked contact is listed. Ticking him and confirming unblocks him in storage
        // and closes the picker.
        assertEquals(1, lv.getAdapter().getCount());
        tick(lv, "Bob");
        a.findViewById(R.id.btn_right).performClick();
        assertFalse(DbHelper.getInstance().findChatUserById(bobId, true, 103).isBlocked());
        assertTrue(a.isFinishing());
    }

    @Test
    public void filterTheListByName() throws Exception {
        people();
        Activity a = open(AcContactsMulti.class, new Intent(app, AcContactsMulti.class).putExtra("chat_id", "user+" + bobId)
                .putStringArrayListExtra("sel_ids", new ArrayList<>(Arrays.asList(bobId)))).get();
        ListView lv = list(a);
        ((EditText) a.findViewById(R.id.header_layout).findViewById(R.id.filter)).setText("bo");
        // Idles so the filter applies. Only Bob remains, so "bo" matches "Bob" regardless of case.
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Bob", ((ChatUser) lv.getAdapter().getItem(0)).getName());
    }
}
