/*
 * Robolectric tests for the drawer's contact and chat pages, run against a test server whose
 * clients (bob, eve, fred) seed users, messages, groups and an operator company. Each test seeds
 * data, opens the drawer, taps rows, swipe buttons, search results, dialogs or floating buttons,
 * and then uses waitFor to poll until the UI or the DbHelper store shows the result. Pages are
 * addressed by index: 0 shows favourites, 1 contacts, 3 group chats and 4 the operator desk. The
 * group field is set by chats() and read afterwards by the chat-deleting test. openDesk, company
 * and conversations build on one another to reach the desk's per-company rows.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import mobi.evvato.voice.adapters.ComboContactListAdapter;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.FindCtByPhoneResponseEvent;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.model.OperatorMessage;
import mobi.evvato.voice.widgets.LinearListLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ModCombo, the chat list on the main screen's page 1. */
public class ContactsTest extends ContactsSupport {

    /**
     * Chat id of the group that chats() has Bob create. It is null until chats() runs.
     */
    String group;

    /**
     * Eve writes to this device directly, then Bob creates a group holding this device and Eve and
     * posts to it, so pages 1 and 3 each get one unread message.
     */
    void chats() throws Exception {
        people();
        eve.sendText("user+" + me, "hi");
        // The request carries an empty chatId, and the new group's id is read from the response's
        // chatId.
        group = bob.call("addToChat", new JSONObject().put("chatId", "").put("userIds", new JSONArray().put(me).put(eveId))).getString("chatId");
        bob.sendText(group, "hello all");
    }

    AcDrawer openChats() throws Exception {
        AcDrawer d = openContacts();
        // Polls until page 3 has one row and page 1 has two, so later assertions do not race the
        // asynchronous list loading.
        waitFor("the chats", () -> names(d, 3).size() == 1 && names(d, 1).size() == 2);
        return d;
    }

    @Test
    public void contactsAndChatsShowInTheirGroupsWithUnreadCounts() throws Exception {
        chats();
        AcDrawer d = openChats();
        assertEquals(Arrays.asList("Eve", "Bob"), names(d, 1));
        // The group's title is its member names joined by ", ", and one of those names is empty.
        assertEquals(Collections.singletonList("Bob, , Eve"), names(d, 3));
        assertEquals("1", bell(d, 1));
        assertEquals("1", bell(d, 3));
        // The favourites and desk tabs stay hidden while there is no favourite and no operator
        // company.
        assertFalse(tabShown(d, 0));
        assertFalse(tabShown(d, 4));
        // Carol and Dan are not among the rows on page 1, but search still finds them.
        assertTrue(searchNames(d).containsAll(Arrays.asList("Carol", "Dan")));
    }

    @Test
    public void rowOpensTheChatOrTheContactCard() throws Exception {
        chats();
        AcDrawer d = openChats();
        // Eve has a direct chat, so her row opens AcChat on "user+" plus her id. Bob has only
        // written in the group, so his row opens his contact card instead.
        row(d, 1, "Eve").findViewById(R.id.root_container).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(AcChat.class.getName(), i.getComponent().getClassName());
        assertEquals("user+" + eveId, i.getStringExtra("extra_chat_id"));
        row(d, 1, "Bob").findViewById(R.id.root_container).performClick();
        i = shadowOf(d).getNextStartedActivity();
        assertEquals(AcContactInfo.class.getName(), i.getComponent().getClassName());
        assertEquals(bobId, i.getStringExtra("user_id"));
    }

    @Test
    public void favouriteMovesTheContactIntoTheFavouritesTabAndBack() throws Exception {
        people();
        AcDrawer d = openContacts();
        View bob = row(d, 1, "Bob");
        // Slides Bob's row to reveal its favourite button and taps it.
        changed(() -> slideAndTap(bob, R.id.root_container, R.id.ivAddFavorite));
        waitFor("the favourite", () -> tabShown(d, 0) && names(d, 0).equals(Collections.singletonList("Bob")));
        // The favourite flag is saved to the store, not only shown in the UI.
        assertTrue(DbHelper.getInstance().findChatUserById(bobId, false, 103).isFavorite());
        // Tapping the same button on the row now in tab 0 clears the flag, and the tab hides
        // again.
        slideAndTap(row(d, 0, "Bob"), R.id.root_container, R.id.ivAddFavorite);
        waitFor("no favourite", () -> !tabShown(d, 0));
    }

    @Test
    public void deleteAContactAfterConfirmation() throws Exception {
        people();
        AcDrawer d = openContacts();
        // Keeps the adapter so its items can be checked before the list is rebuilt.
        ComboContactListAdapter list = (ComboContactListAdapter) page(d, 1).getAdapter();
        slideAndTap(row(d, 1, "Bob"), R.id.root_container, R.id.ivDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A deleted contact is still found in the store, with isOwn false, so the lookup does not
        // return null here.
        waitFor("Bob deleted", () -> !DbHelper.getInstance().findChatUserById(bobId, false, 103).isOwn());
        // The row left the list as its animation ended, before the list is built again.
        for (int i = 0; i < list.getItemCount(); i++)
            assertFalse("Bob".equals(list.getItem(i).getName()));
        // After the UI settles, the rebuilt page must also leave Bob out.
        settle();
        waitFor("Bob gone", () -> !names(d, 1).contains("Bob"));
        assertFalse(DbHelper.getInstance().findChatUserById(bobId, false, 103).isOwn());
    }

    @Test
    public void deleteAChatFromSearchResultsWithoutConfirmation() throws Exception {
        chats();
        AcDrawer d = openChats();
        // "Bob, " matches the start of the group's title, so the group shows among the search
        // results.
        search(d, "Bob, ");
        slideAndTap(searchRow(d, "Bob, , Eve"), R.id.contact_item, R.id.ivDelete);
        // No dialog was shown earlier in this test, so a null latest dialog proves no confirmation
        // appeared.
        assertNull(ShadowDialog.getLatestDialog());
        waitFor("the chat left", () -> DbHelper.getInstance().findDialog(group, false, false) == null);
        // Bob's client must receive a packet naming the leaveChat class, so the server is told
        // this device left the group.
        waitFor("Bob told", () -> bob.packets().toString().contains(".leaveChat.sender"));
    }

    @Test
    public void searchShowsLocalMatchesAtOnceAndServerMatchesFromThreeCharacters() throws Exception {
        // Fred is registered only on the server and is not among the seeded people, so only a
        // server search can find him.
        String fred = server.client("fred").register("+380631234567", "Fred");
        people();
        AcDrawer d = openContacts();
        // Two characters give the local match only. The three-character "Fre" below is the first
        // query that brings Fred from the server.
        search(d, "Ca");
        waitFor("Carol", () -> searchNames(d).equals(Collections.singletonList("Carol")));
        search(d, "Fre");
        waitFor("Fred from the server", () -> searchNames(d).equals(Collections.singletonList("Fred")));
        searchRow(d, "Fred").findViewById(R.id.contact_item).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(AcContactInfo.class.getName(), i.getComponent().getClassName());
        assertEquals(fred, i.getStringExtra("user_id"));
        // The query that found the user goes to the contact card as GLOBAL_SEARCH_STRING.
        assertEquals("Fre", i.getStringExtra("GLOBAL_SEARCH_STRING"));
    }

    /**
     * Opens the add-by-phone dialog from the header's menu2 button, types the number and confirms.
     * Each idle() lets the dialog appear, and then lets the request go out.
     */
    void addByPhone(AcDrawer d, String phone) {
        d.findViewById(R.id.headerHolder).findViewById(R.id.menu2).performClick();
        idle();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.ed_mobile)).setText(phone);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addByPhoneNumberAddsTheOneUserFound() throws Exception {
        people();
        AcDrawer d = openContacts();
        addByPhone(d, EVE);
        waitFor("the toast", () -> app.getString(R.string.find_contact_found_add).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("Eve in the list", () -> names(d, 1).contains("Eve"));
        assertTrue(DbHelper.getInstance().findChatUserById(eveId, true, 103).isOwn());
    }

    @Test
    public void addByPhoneNumberTellsNotFoundAndAlreadyMine() throws Exception {
        people();
        AcDrawer d = openContacts();
        // A number without a leading "+" is rejected at once with a toast, with no server round
        // trip, so no wait is needed.
        addByPhone(d, "380501112233");
        assertEquals(app.getString(R.string.check_country_code), ShadowToast.getTextOfLatestToast());
        addByPhone(d, "+380990000000");
        waitFor("not found", () -> app.getString(R.string.find_contact_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // Bob is already a contact, so finding him gives the "already own" toast instead of adding
        // him again.
        addByPhone(d, BOB);
        waitFor("already mine", () -> app.getString(R.string.find_contact_found_own).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void quickTransferAndTopUpOpenTheRobotChatWithItsForm() throws Exception {
        people();
        AcDrawer d = openContacts();
        // Both floating buttons must open the robot's chat "user+sender" with the preloader
        // action. getNextStartedActivity consumes each intent in turn.
        for (int fab : new int[]{R.id.fabA, R.id.fabB}) {
            d.findViewById(fab).performClick();
            Intent i = shadowOf(d).getNextStartedActivity();
            assertEquals(AcChat.class.getName(), i.getComponent().getClassName());
            assertEquals("user+sender", i.getStringExtra("extra_chat_id"));
            assertEquals("extra_action_preloader", i.getStringExtra("extra_action"));
        }
        // Once both buttons have been pressed, the robot chat must hold one payMobile form and one
        // sendMoney form.
        waitFor("both forms", () -> DbHelper.getInstance().getMessages("user+sender", 0).toString().contains(".payMobile.sender")
                && DbHelper.getInstance().getMessages("user+sender", 0).toString().contains(".sendMoney.sender"));
    }

    @Test
    public void profileButtonOpensTheProfileMenu() throws Exception {
        people();
        AcDrawer d = openContacts();
        d.findViewById(R.id.ivShowMenu).performClick();
        idle();
        // The profile button switches the outer pager to page 0.
        assertEquals(0, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void addByPhoneNumberWithSeveralFoundAddsTheTickedOnes() throws Exception {
        String fred = server.client("fred").register("+380631234567", "Fred");
        people();
        AcDrawer d = openContacts();
        // Posting the response event directly stands for a phone search that found two users,
        // which opens the selection dialog.
        Bus.getInstance().post(new FindCtByPhoneResponseEvent(Arrays.asList(user(eveId), user(fred))));
        idle();
        AlertDialog w = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = w.findViewById(R.id.listView);
        // Lays out the dialog so that the ListView has child views to click.
        frame();
        ((CheckBox) lv.getChildAt(1).findViewById(R.id.cbSelectUser)).performClick();
        // Binds Eve's position into the view that showed Fred. It must come out unticked, so each
        // tick follows its list position and not the reused view.
        View recycled = lv.getAdapter().getView(0, lv.getChildAt(1), lv);
        assertFalse(((CheckBox) recycled.findViewById(R.id.cbSelectUser)).isChecked());
        // Binds Fred back into the view before pressing Done.
        lv.getAdapter().getView(1, recycled, lv);
        w.findViewById(R.id.btn_settings_done).performClick();
        waitFor("Fred in the list", () -> names(d, 1).contains("Fred"));
        // Only the ticked user is added, so Eve stays off page 1.
        assertFalse(names(d, 1).contains("Eve"));
    }

    @Test
    public void starringAnAddressBookEntryOffersAnInvitationBySms() throws Exception {
        people();
        AcDrawer d = openContacts();
        search(d, "Car");
        // Starring an address-book entry found by search offers an SMS invitation that names her.
        slideAndTap(searchRow(d, "Carol"), R.id.contact_item, R.id.ivAddFavorite);
        waitFor("the invitation", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.invite_dialog_body, "Carol"), ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The test device has no SMS app, so accepting the invitation ends in this toast.
        assertEquals(app.getString(R.string.toast_no_sms_apps), ShadowToast.getTextOfLatestToast());
        // Carol's entry keeps the favourite flag, and Dan's entry keeps its name.
        assertTrue(DbHelper.getInstance().findChatUserById("12", false, 102).isFavorite());
        assertEquals("Dan", DbHelper.getInstance().findChatUserById("13", false, 102).getName());
    }

    @Test
    public void quickActionOfASearchResultRuns() throws Exception {
        people();
        AcDrawer d = openContacts();
        search(d, "Sen");
        waitFor("the robot", () -> searchNames(d).contains("Sender"));
        // The first quick action of the robot's search result starts the QR scanner.
        ViewGroup actions = searchRow(d, "Sender").findViewById(R.id.actions);
        actions.getChildAt(0).performClick();
        Intent scan = shadowOf(d).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Writes a QR image of Eve's number, from which the scan result is expected to come.
        File frame = new File(Environment.getExternalStorageDirectory(), "scan.png");
        frame.getParentFile().mkdirs();
        Files.write(frame.toPath(), QrCodeTest.qrPng(EVE));
        // The main activity is paused while the scanner runs, and is resumed after its result is
        // delivered back, as in a real activity switch.
        ActivityController<?> main = activities.get(0);
        main.pause();
        Activity scanner = open(CaptureActivity.class, scan).get();
        shadowOf(d).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        main.resume();
        // A one-element array lets the lambda store the intent it polled for.
        Intent[] chat = new Intent[1];
        waitFor("Eve's chat", () -> (chat[0] = shadowOf(d).getNextStartedActivity()) != null);
        assertEquals("user+" + eveId, chat[0].getStringExtra("extra_chat_id"));
    }

    @Test
    public void edgeTouchesAreKeptFromTheGroupPager() throws Exception {
        people();
        AcDrawer d = openContacts();
        ViewPager p = tabs(d).findViewById(R.id.pager);
        // A non-zero width is required for the half-width touch below to land in the middle of the
        // pager.
        assertTrue(p.getWidth() > 0);
        // A touch one pixel from the left edge is intercepted by the group pager, but a touch in
        // the middle is not.
        assertTrue(p.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 50, 0)));
        assertFalse(p.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.getWidth() / 2f, 50, 0)));
    }

    /** Bob and Eve each wrote to the company Acme, whose operator this device is. */
    AcDrawer openDesk() throws Exception {
        // Makes this device the operator of the test company, then has two clients write to that
        // company.
        people();
        server.operator("acme", "Acme", "", me);
        bob.sendText("user+acme", "need help");
        eve.sendText("user+acme", "hello");
        AcDrawer d = openContacts();
        // conversations() returns null until the desk has laid out the company row, so the check
        // against null must come first.
        waitFor("the desk", () -> tabShown(d, 4) && conversations(d) != null && conversations(d).getChildCount() == 2);
        return d;
    }

    /** The desk's per-company list: Acme's row, or null before it is laid out. */
    View company(AcDrawer d) throws Exception {
        // Selects the desk's per-company tab and lays it out so the recycler has a view holder at
        // position 0.
        TabHost desk = (TabHost) pageView(d, 4);
        desk.setCurrentTab(0);
        RecyclerView rv = (RecyclerView) desk.getCurrentView();
        frame();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        return h == null ? null : h.itemView;
    }

    /**
     * The company row's nested list of client conversations, or null when the row is not there
     * yet.
     */
    ViewGroup conversations(AcDrawer d) throws Exception {
        View c = company(d);
        return c == null ? null : c.findViewById(R.id.company_message_list);
    }

    @Test
    public void operatorDeskListsClientConversationsPerCompanyAndFlat() throws Exception {
        AcDrawer d = openDesk();
        assertEquals("Acme", ((TextView) company(d).findViewById(R.id.tv_user_name)).getText().toString());
        // The company row shows an unread count of 2, one for each client message.
        assertEquals("2", ((TextView) company(d).findViewById(R.id.tv_unread_msg)).getText().toString());
        TabHost desk = (TabHost) pageView(d, 4);
        desk.setCurrentTab(1);
        // Tab 1 lists the same two conversations in one flat list.
        assertEquals(2, ((ListView) desk.getCurrentView()).getAdapter().getCount());
        // Each click on the company row's content toggles its conversation list: the first click
        // shows it and the second hides it.
        company(d).findViewById(R.id.content_holder).performClick();
        settle();
        assertEquals(View.VISIBLE, conversations(d).getVisibility());
        company(d).findViewById(R.id.content_holder).performClick();
        settle();
        assertEquals(View.GONE, conversations(d).getVisibility());
        conversations(d).getChildAt(0).findViewById(R.id.item_main).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        // The chat id is "acme+" followed by the client's id. Which client comes first is not
        // fixed, so either id is accepted.
        assertTrue(i.getStringExtra("extra_chat_id").matches("acme\\+(" + bobId + "|" + eveId + ")"));
        AcOperatorChat chat = (AcOperatorChat) open(AcOperatorChat.class, i).get();
        // The client is worked out from the chat id, so the expected title matches whichever
        // conversation was opened.
        String client = i.getStringExtra("extra_chat_id").endsWith(bobId) ? "Bob" : "Eve";
        waitFor("the client's name", () -> client.equals(((TextView) chat.findViewById(R.id.tvChatTitle)).getText().toString()));
    }

    @Test
    public void operatorDeletesAClientConversation() throws Exception {
        AcDrawer d = openDesk();
        ViewGroup list = conversations(d);
        // The chat id is read before the delete, because the row is gone afterwards.
        String chat = ((OperatorMessage) ((LinearListLayout) list).getAdapter().getItem(0)).getDialog().getChatId();
        list.getChildAt(0).findViewById(R.id.item_main).performLongClick();
        settle();
        // A long press slides only the pressed row left to show its delete button; the other row
        // stays in place.
        assertTrue(list.getChildAt(0).findViewById(R.id.item_main).getTranslationX() < 0);
        assertEquals(0f, list.getChildAt(1).findViewById(R.id.item_main).getTranslationX(), 0f);
        list.getChildAt(0).findViewById(R.id.iv_cl_del_btn).performClick();
        settle();
        assertEquals(1, list.getChildCount());
        // Deleting removes the row and also the dialog from the store.
        assertNull(DbHelper.getInstance().findDialog(chat, false, false));
    }

    @Test
    public void operatorTogglesTheCompanysOnlineStatus() throws Exception {
        AcDrawer d = openDesk();
        // Tapping the company's icon marks the company offline in the store and dims its status
        // icon below half opacity.
        company(d).findViewById(R.id.iv_user_icon).performClick();
        waitFor("offline", () -> !DbHelper.getInstance().findChatUserById("acme", false, 103).isOnline()
                && company(d).findViewById(R.id.iv_status_icon).getAlpha() < 0.5f);
        final boolean[] got = {false};
        // Listens for the user-info response so the test knows when the refresh from the server
        // has finished.
        Bus.getInstance().register(e -> got[0] = true, "GetUserInfoResponse");
        Bus.getInstance().post(new GetUserInfoRequest("acme"));
        waitFor("the company's card", () -> got[0]);
        // The company must still be offline after the server's card has been processed.
        assertFalse(DbHelper.getInstance().findChatUserById("acme", false, 103).isOnline());
    }
}
