/*
 * Robolectric tests that drive the contact card activity against the server replacement and
 * address book set up by ContactsSupport. Each test starts with people(), which registers Bob and
 * Eve and signs this device in. It then opens a card for one user, clicks its views, and checks
 * both what the card shows and what DbHelper has stored. Steps that change a contact are wrapped
 * in changed(), which waits for a SetContactEvent to come back, so the stored-state assertions run
 * only after the server's answer has been applied. The last test checks ChatUser merging directly,
 * with no activity.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.CallCompanyResponseEvent;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.events.SetContactEvent;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.FMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AcContactInfo, a contact's or company's card. */
public class ContactInfoTest extends ContactsSupport {

    /**
     * Opens the card through the "user_id" extra and returns the started activity.
     */
    AcContactInfo card(String userId) {
        return open(AcContactInfo.class, new Intent(app, AcContactInfo.class).putExtra("user_id", userId)).get();
    }

    /**
     * Reads the contact back as the app saved it, so assertions check persisted state rather than
     * only the views.
     */
    ChatUser stored(String id) {
        return DbHelper.getInstance().findChatUserById(id, false, 103);
    }

    String text(AcContactInfo c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    /**
     * Confirms the most recent dialog with its positive button, then idles so the work that click
     * starts runs before the caller asserts.
     */
    void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void cardShowsTheDetailsAndFillsAnUnknownOneFromTheServer() throws Exception {
        // Fred is registered only on the server, so the device has no local record of him when his
        // card opens.
        String fred = server.client("fred").register("+380631234567", "Fred");
        people();
        AcContactInfo c = card(bobId);
        assertEquals("Bob", text(c, R.id.tvName));
        assertEquals(BOB, text(c, R.id.tvPhoneNumber));
        AcContactInfo u;
        synchronized (server) {
            // The server answers once the card is up, as over a real network.
            u = card(fred);
        }
        // Polls because Fred's name reaches the card asynchronously, only after the synchronized
        // block has let the server reply.
        waitFor("Fred's card", () -> "Fred".equals(text(u, 2131427438)));
        assertEquals("+380631234567", text(u, R.id.tvPhoneNumber));
    }

    @Test
    public void callButtonDialsTheChosenWay() throws Exception {
        people();
        AcContactInfo c = card(bobId);
        // Tapping call opens a choice dialog. The root of the view holding the ordinary-call
        // option gives access to both that option and the OK holder.
        c.findViewById(R.id.ivCall).performClick();
        View choice = ShadowDialog.getLatestDialog().findViewById(R.id.common_call_holder).getRootView();
        choice.findViewById(R.id.common_call_holder).performClick();
        choice.findViewById(R.id.ok_button_holder).performClick();
        // Choosing the ordinary call starts ACTION_DIAL with a tel: URI of Bob's number, rather
        // than a direct call.
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:" + BOB, i.getDataString());
    }

    @Test
    public void editNameAndPhone() throws Exception {
        people();
        AcContactInfo c = card(bobId);
        // The edit button makes the name and phone fields editable. Accepting is wrapped in
        // changed() so the stored values are read after the server has replied.
        c.findViewById(R.id.ivEdit).performClick();
        ((EditText) c.findViewById(R.id.etUserName)).setText("Robert");
        ((EditText) c.findViewById(R.id.etPhone)).setText("+380501119999");
        changed(() -> c.findViewById(R.id.btAcceptChanges).performClick());
        assertEquals("Robert", stored(bobId).getName());
        assertEquals("+380501119999", stored(bobId).getPhone());
        assertEquals("Robert", text(c, R.id.tvName));
    }

    @Test
    public void addToMyContacts() throws Exception {
        String fred = server.client("fred").register("+380631234567", "Fred");
        people();
        // Requesting Fred's info stores him locally without making him an own contact, which is
        // the state in which the add-contact wrapper is visible.
        Bus.getInstance().post(new mobi.evvato.voice.events.GetUserInfoRequest(fred));
        waitFor("Fred", () -> stored(fred) != null);
        AcContactInfo c = card(fred);
        assertEquals(View.VISIBLE, c.findViewById(R.id.btnWrapper).getVisibility());
        // After adding, the contact is stored as own and the add button is hidden.
        changed(() -> c.findViewById(R.id.btAddContact).performClick());
        assertTrue(stored(fred).isOwn());
        assertEquals(View.VISIBLE, c.findViewById(2131427452).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.btAddContact).getVisibility());
    }

    @Test
    public void favouriteBlockAndRemove() throws Exception {
        people();
        AcContactInfo c = card(bobId);
        // Favourite takes effect at once. Block and remove each need a dialog confirmed through
        // ok().
        changed(() -> c.findViewById(R.id.btnFav).performClick());
        assertTrue(stored(bobId).isFavorite());
        c.findViewById(R.id.btnBlock).performClick();
        // Only the confirmation sends the block, so that click, not the button press, is what
        // changed() waits on.
        changed(this::ok);
        assertEquals(app.getString(R.string.ToastBlockUser, "Bob"), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.unblock), text(c, R.id.tvBlock));
        assertTrue(stored(bobId).isBlocked());
        // Removal is confirmed without waiting for an echo. The card finishes and Bob is no longer
        // an own contact.
        c.findViewById(R.id.btnRemove).performClick();
        ok();
        assertTrue(c.isFinishing());
        assertFalse(stored(bobId).isOwn());
    }

    @Test
    public void sendBarOpensTheChatWithTheMessage() throws Exception {
        people();
        AcContactInfo c = card(bobId);
        // The bar's edit text and send control are located by find() inside messageWrapper, by
        // class and by the "send" description or button text.
        ViewGroup bar = c.findViewById(R.id.messageWrapper);
        ((EditText) find(bar, EditText.class, null)).setText("hello Bob");
        find(bar, null, "send").performClick();
        // Sending opens the chat "user+" plus Bob's id, with the typed text inside the
        // extra_action string, and closes the card.
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals("user+" + bobId, i.getStringExtra("extra_chat_id"));
        assertTrue(i.getStringExtra("extra_action").contains("hello Bob"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void companyCardShowsTheCompanysForm() throws Exception {
        people();
        // "sender" is fetched from the server and stored through ChangeContactRequest before its
        // card opens, so the card finds it locally.
        ChatUser sender = user("sender");
        changed(() -> Bus.getInstance().post(new ChangeContactRequest(sender)));
        AcContactInfo c = card("sender");
        assertEquals(View.VISIBLE, c.findViewById(R.id.wrapperForm).getVisibility());
        // The form is built asynchronously. The wait requires exactly one child that holds a text
        // view and an element labelled "Transactions".
        ViewGroup form = c.findViewById(R.id.wrapperForm1);
        waitFor("the form", () -> form.getChildCount() == 1 && find(form, TextView.class, null) != null
                && find(form, null, "Transactions") != null);
        // A form that cannot be drawn leaves the shown one.
        Bus.getInstance().post(new CallCompanyResponseEvent(new FMessage(new JSONObject().put("chatId", "user+sender")
                .put("view", new JSONObject().put("items", new JSONArray().put(1))))));
        // Idles so the unusable response is handled before checking that "Transactions" is still
        // present.
        idle();
        assertTrue(find(form, null, "Transactions") != null);
    }

    /** A card opened by the book id of a contact no longer stored here; another contact then changes. */
    @Test
    public void cardByAGoneBookIdOutlivesAnotherContactsUpdate() throws Exception {
        people();
        // Opens by "local_id" 99, which matches none of the address book ids 11 to 13. A
        // SetContactEvent for Bob is then posted, and the card must stay open.
        AcContactInfo c = open(AcContactInfo.class, new Intent(app, AcContactInfo.class).putExtra("local_id", 99)).get();
        Bus.getInstance().post(new SetContactEvent(stored(bobId), false));
        idle();
        assertFalse(c.isFinishing());
    }

    @Test
    public void backOrSwipeClosesTheCard() throws Exception {
        people();
        AcContactInfo c = card(bobId);
        // A touch moving from x 100 to 350 while y drifts only from 500 to 540 counts as a swipe
        // and finishes the card. A second card checks the back button separately.
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 500, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 540, 0));
        assertTrue(c.isFinishing());
        AcContactInfo b = card(bobId);
        b.findViewById(R.id.btBack).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void contactUpdateTakesNewPhoneNumbersAndKeepsTheOnlineState() throws Exception {
        // The old user has phone +111 and is offline. The update below carries only a contacts
        // array with one phone entry and no online state.
        ChatUser old = new ChatUser(new JSONObject("{\"userId\":\"u1\",\"phone\":\"+111\"}"));
        old.setOnline(false);
        // Built with old as its second argument, the result takes +222 from the contacts list and
        // keeps old's offline state.
        ChatUser merged = new ChatUser(new JSONObject("{\"userId\":\"u1\",\"contacts\":[{\"type\":\"phone\",\"value\":\"+222\"}]}"), old);
        assertEquals("+222", merged.getPhone());
        assertFalse(merged.isOnline());
    }
}
