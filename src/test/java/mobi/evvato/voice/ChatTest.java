/*
 * Drives the conversation screen end to end against the server replacement. Most tests call
 * meetBob so that Bob's chat is stored, open it with openChat, act on the views, and then check
 * three places: the packets Bob's device receives through bobGets, the local DbHelper store, and
 * Robolectric shadows of started activities, dialogs, toasts and notifications. Results that
 * depend on network delivery are polled with waitFor. List rows are read by binding them with
 * bound/boundLast instead of waiting for a layout pass. bobGot keeps every packet Bob has received
 * in a test, so later bobGets calls still see earlier packets.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import mobi.evvato.voice.events.ChatInfoResponseEvent;
import mobi.evvato.voice.events.CheckUserStatusInContactsResponseEvent;
import mobi.evvato.voice.events.UserTypingMsgReceiveEvent;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.widgets.ExtendedLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation (AcChat, MsgListAdapter) with Bob, who writes from a second device of the server replacement. */
public class ChatTest extends ChatSupport {

    @Test
    public void readAConversationPagesOlderMessagesAndShowsTheNewMessagesBanner() throws Exception {
        meetBob();
        String last = null;
        // Together with Bob's "hi" this makes 30 messages, m1..m29 being the last 29.
        for (int i = 1; i < 30; i++) {
            // Pausing 2 ms keeps creation times distinct, and the paging below relies on
            // getCreated.
            Thread.sleep(2);
            last = bob.sendText("user+" + me, "m" + i);
        }
        String chat = "user+" + bobId;
        // 30 stored messages split as a first page of 20 ending with m29, and 10 created before
        // that page's oldest message.
        waitFor("30 messages", () -> db().getMessages(chat, 0).size() == 20 && "m29".equals(db().getMessages(chat, 0).get(19).getStringMessage())
                && db().getMessages(chat, db().getMessages(chat, 0).get(0).getCreated()).size() == 10);
        boolean[] refreshed = new boolean[1];
        Bus.getInstance().register(e -> refreshed[0] = true, "SetContactEvent");
        AcChat a = openChat(chat);
        RecyclerView rv = list(a);
        // Bob's refreshed profile reloads the list once.
        waitFor("Bob's profile", () -> refreshed[0]);
        // The sleep and the frame let the reload caused by the profile event finish before
        // counting.
        Thread.sleep(500);
        frame();
        // 22 rows are the 20 messages of the first page plus two other rows, the one at position 1
        // having view type 3.
        assertEquals(22, rv.getAdapter().getItemCount());
        assertEquals(3, rv.getAdapter().getItemViewType(1));
        assertEquals("m29", text(boundLast(rv)));
        // Opening the chat marks it read, and the receipt names the newest message, m29.
        assertEquals(last, bobGets(".read.sender").getJSONObject("model").getString("packetId"));
        rv.smoothScrollToPosition(0);
        for (int i = 0; i < 50; i++)
            frame();
        // Scrolling to the top loads the remaining 10 older messages: 22 + 10 = 32.
        assertEquals(32, rv.getAdapter().getItemCount());
        rv.scrollToPosition(0);
        frame();
        // Replacing Bob's id with this device's id gives the chat id as Bob addresses it, "user+"
        // + me.
        bob.sendText(chat.replace(bobId, me), "new");
        View banner = a.findViewById(R.id.llNewMsgs);
        // The list is at the top when the new message arrives, so the banner is shown instead of
        // the row being scrolled to.
        waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        for (int i = 0; i < 50; i++)
            frame();
        // Clicking the banner scrolls down, and the banner hides.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void historyIsFetchedForAChatNotStoredHere() throws Exception {
        meetBob();
        bob.sendText("user+" + me, "second");
        waitFor("both", () -> db().getMessages("user+" + bobId, 0).size() == 2);
        // With the stored history cleared, the chat has to be fetched from the server when it
        // opens.
        db().clearHistory();
        AcChat a = openChat("user+" + bobId);
        // 4 rows are the two fetched messages plus the same two other rows as in a full page.
        waitFor("the history", () -> list(a).getAdapter().getItemCount() == 4 && "second".equals(text(boundLast(list(a)))));
        waitFor("the title", () -> "Bob".contentEquals(((TextView) a.findViewById(R.id.tvChatTitle)).getText()));
    }

    @Test
    public void sendATextShowsItSendingThenSentDeliveredAndRead() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        RecyclerView rv = list(a);
        synchronized (server) {
            send(a, "hello :)");
            // The row first shows the loading icon. The icon then moves through sent and delivered
            // to seen.
            assertEquals(R.drawable._load, drawable(boundLast(rv), R.id.ivStatus));
        }
        waitFor("sent", () -> drawable(boundLast(rv), R.id.ivStatus) == R.drawable._sent);
        JSONObject got = bobGets("text.routerobot.sender");
        // The typed ":)" reaches Bob as one emoji character, written here as its UTF-16 surrogate
        // pair.
        assertEquals("hello \uD83D\uDE0A", got.getJSONObject("model").getString("text"));
        waitFor("delivered", () -> drawable(boundLast(rv), R.id.ivStatus) == R.drawable._delivered);
        // Bob marks the message read by its packetId, which turns the icon into the seen icon.
        bob.call("read", new JSONObject().put("chatId", "user+" + me).put("packetId", got.getString("packetId")));
        waitFor("read", () -> drawable(boundLast(rv), R.id.ivStatus) == R.drawable._seen);
    }

    @Test
    public void aMessageGivenOnOpenIsSentOnce() throws Exception {
        meetBob();
        openChat(AcChat.class, new Intent(app, AcChat.class).putExtra("extra_chat_id", "user+" + bobId).putExtra("message", "from the card"));
        assertEquals("from the card", bobGets("text.routerobot.sender").getJSONObject("model").getString("text"));
        // A pause and resume must not send the message passed in the intent again.
        activities.get(0).pause().resume();
        Thread.sleep(1000);
        idle();
        bobGot.addAll(bob.packets());
        // Splitting on the text gives 2 pieces when it occurs exactly once among all of Bob's
        // packets, and 3 if it had been sent twice.
        assertEquals(2, bobGot.toString().split("from the card").length);
    }

    @Test
    public void aFailedSendShowsAsFailedAndRetrySendsIt() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        RecyclerView rv = list(a);
        String url = serverPref().getString("server_url", null);
        // networkDown points the client at a closed port, so the send fails and the row shows its
        // retry view.
        networkDown();
        send(a, "lost");
        waitFor("failed", () -> boundLast(rv).findViewById(R.id.vRetry).getVisibility() == View.VISIBLE);
        // The real address is restored before retry, so the second attempt reaches Bob.
        serverPref().edit().putString("server_url", url).commit();
        boundLast(rv).findViewById(R.id.vRetry).performClick();
        assertEquals("lost", bobGets("text.routerobot.sender").getJSONObject("model").getString("text"));
        waitFor("sent", () -> drawable(boundLast(rv), R.id.ivStatus) == R.drawable._sent);
    }

    @Test
    public void receiveMessagesLiveAndOtherChatsAsNotifications() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        String id = bob.sendText("user+" + me, "live");
        waitFor("the message", () -> "live".equals(text(boundLast(list(a)))));
        // Seeing the live message in the open chat sends a read receipt for its packet id.
        assertEquals(id, bobGets(".read.sender").getJSONObject("model").getString("packetId"));
        meetCarol();
        carol.sendText("user+" + me, "psst");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("a notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
        // A message in a chat that isn't open becomes a notification whose text is "sender: text".
        assertEquals("Carol: psst", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void typingIsShownAndTold() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        bob.call("typing", new JSONObject().put("chatId", "user+" + me));
        TextView typing = a.findViewById(R.id.tvTyping);
        waitFor("typing", () -> typing.getVisibility() == View.VISIBLE);
        assertTrue(typing.getText().toString(), typing.getText().toString().contains("Bob"));
        // Typing a single character is enough for a typing packet that names this device as
        // "from".
        input(a).setText("h");
        assertEquals(me, bobGets("typing.routerobot.sender").getJSONObject("model").getString("from"));
    }

    @Test
    public void sendAnImageAVideoAndADocumentThroughTheirPickers() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        // Each row holds the panel label's string id, the extra that carries the picked path, the
        // packet class Bob should get, and the activity the picker starts.
        Object[][] kinds = {{R.string.forms_image, "path_to_media", "image.routerobot.sender", AcCamera.class},
                {R.string.forms_video, "path", ".videoMsg.sender", AcFmanager.class}, {R.string.forms_file, "path", "file.routerobot.sender", AcFmanager.class}};
        for (Object[] k : kinds) {
            Intent picker = pick(a, "attach", a.getString((Integer) k[0]), new Intent().putExtra((String) k[1], picture("a.png").getPath())).intent;
            assertEquals(((Class<?>) k[3]).getName(), picker.getComponent().getClassName());
            // ok() confirms the dialog shown after picking, which starts the send.
            ok();
            // The url points to the local server, so the file was uploaded before the message was
            // sent.
            assertTrue(bobGets((String) k[2]).getJSONObject("model").getString("url").startsWith("http://127.0.0.1"));
        }
    }

    @Test
    public void aFailedUploadShowsItsErrorAndAFailedMessage() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        // With the network down before picking, the upload fails, showing the upload_error toast
        // and then the retry view.
        networkDown();
        pick(a, "attach", a.getString(R.string.forms_image), new Intent().putExtra("path_to_media", picture("x.png").getPath()));
        ok();
        waitFor("the error", () -> a.getString(R.string.upload_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("failed", () -> boundLast(list(a)).findViewById(R.id.vRetry).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareMyLocationAndOpenALocationOnTheMap() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        // The picker is answered as if the user chose a point. The chat sends the coordinates and
        // shows the description in the row.
        Intent map = pick(a, "location", null, new Intent().putExtra("latitude", 50.45).putExtra("longitude", 30.52)
                .putExtra("description", "Khreshchatyk St, Kyiv")).intent;
        assertEquals(AcMap.class.getName(), map.getComponent().getClassName());
        assertEquals("50.45", bobGets(".shareMyLocation.sender").getJSONObject("model").getString("lat"));
        waitFor("the location", () -> boundLast(list(a)).findViewById(R.id.llLocation).getVisibility() == View.VISIBLE);
        View row = boundLast(list(a));
        assertEquals("Khreshchatyk St, Kyiv", ((TextView) row.findViewById(R.id.tvLocation)).getText().toString());
        row.findViewById(R.id.llLocation).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(AcMap.class.getName(), view.getComponent().getClassName());
        // Opening a shared location passes my_location=false together with the message's
        // coordinates.
        assertFalse(view.getBooleanExtra("my_location", true));
        assertEquals(50.45, view.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void scanAQrCodeFromTheChatOpensTheOffersChat() throws Exception {
        meetBob();
        meetCarol();
        AcChat a = openChat("user+" + bobId);
        // The scan result is Carol's phone number. The chat finishes and starts Carol's chat.
        pick(a, "qr", null, new Intent().putExtra("SCAN_RESULT", CAROL));
        waitFor("the offer's chat", a::isFinishing);
        assertEquals("user+" + carolId, shadowOf(a).getNextStartedActivity().getStringExtra("extra_chat_id"));
    }

    @Test
    public void fillInAndSubmitARobotFormAndRunItsAction() throws Exception {
        signInSynced();
        AcChat a = openChat("user+sender");
        // The robot chat "sender" exists only after signInSynced. Its Services action shows a
        // Wallet form, which leads to a Sign form.
        find(a.findViewById(R.id.rlChatActions), null, "Services").performClick();
        button(form(a, "Wallet"), "Wallet").performClick();
        View wallet = form(a, "Sign");
        ((EditText) find(wallet, EditText.class, null)).setText("abc");
        button(wallet, "Sign").performClick();
        // The robot answers with a text beginning "Signature" as the chat's last row.
        waitFor("the signature", () -> ((TextView) find(boundLast(list(a)), TextView.class, null)).getText().toString().startsWith("Signature"));
    }

    @Test
    public void aContactCardsActionOpensTheChatAndRuns() throws Exception {
        signInSynced();
        AcContactInfo card = open(AcContactInfo.class, new Intent(app, AcContactInfo.class).putExtra("user_id", "sender")).get();
        waitFor("the card's bar", () -> button(card.findViewById(R.id.messageWrapper), "Services") != null);
        button(card.findViewById(R.id.messageWrapper), "Services").performClick();
        // The card starts the chat with an intent. Opening that intent here shows the same Wallet
        // form as the chat's own bar.
        form(openChat(AcChat.class, shadowOf(card).getNextStartedActivity()), "Wallet");
    }

    @Test
    public void callTheOtherPersonFromAP2pChat() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        View call = a.findViewById(R.id.ibCall);
        waitFor("the call button", () -> call.getVisibility() == View.VISIBLE);
        // Another chat's info, as the parser hands it on for a new chat; its person is not stored here.
        Bus.getInstance().post(new ChatInfoResponseEvent(new Dialog(new JSONObject().put("chatId", "user+stranger").put("p2p", true)
                .put("members", new JSONArray().put(new JSONObject().put("userId", "stranger").put("role", "user"))))));
        // The sleep and idle let the posted chat info be handled before the call button is
        // pressed.
        Thread.sleep(300);
        idle();
        call.performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void membersMenuShowsOnlineStateAndOpensAMembersCard() throws Exception {
        meetBob();
        bob.packets();
        AcChat a = openChat("user+" + bobId);
        a.findViewById(2131427417).performClick();
        assertTrue(((ExtendedLayout) a.findViewById(R.id.elLRoot)).isOpenRightMenu());
        RecyclerView m = a.findViewById(R.id.lvContacts);
        // Position 0 is the header, so 2 rows means the header plus Bob, whose status icon shows
        // online.
        waitFor("Bob online", () -> m.getAdapter().getItemCount() == 2 && drawable(bound(m, 1), R.id.user_status) == R.drawable.circle_status_online);
        touch(bound(m, 1).findViewById(R.id.ll_data), MotionEvent.ACTION_UP, 10);
        assertEquals(bobId, shadowOf(a).getNextStartedActivity().getStringExtra("user_id"));
    }

    @Test
    public void aMembersRowBoundAgainShowsTheMemberItIsBoundTo() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        RecyclerView m = a.findViewById(R.id.lvContacts);
        waitFor("Bob offline, as the server tells", () -> !db().findChatUserById(bobId, false, 103).isOnline());
        // A single holder is rebound several times, so it must show whatever it was last bound to.
        RecyclerView.ViewHolder h = m.getAdapter().createViewHolder(m, 1);
        Bus.getInstance().post(new CheckUserStatusInContactsResponseEvent(bobId, true));
        m.getAdapter().bindViewHolder(h, 1);
        Bus.getInstance().post(new CheckUserStatusInContactsResponseEvent(bobId, false));
        // After an online update followed by an offline one, rebinding clears the status icon.
        m.getAdapter().bindViewHolder(h, 1);
        assertNull(((ImageView) h.itemView.findViewById(R.id.user_status)).getDrawable());
        // The chat's info again, now with a person not stored here, whose row is hidden.
        Bus.getInstance().post(new ChatInfoResponseEvent(new Dialog(new JSONObject().put("chatId", "user+" + bobId).put("p2p", true)
                .put("members", new JSONArray().put(new JSONObject().put("userId", bobId).put("role", "user"))
                        .put(new JSONObject().put("userId", "stranger").put("role", "user"))))));
        // 3 rows are the header, Bob and the stranger.
        waitFor("the stranger", () -> m.getAdapter().getItemCount() == 3);
        m.getAdapter().bindViewHolder(h, 2);
        // The stranger isn't stored here, so the row bound for position 2 is hidden.
        assertEquals(View.GONE, h.itemView.getVisibility());
        m.getAdapter().bindViewHolder(h, 1);
        // Binding the same holder back to Bob has to make it visible again.
        assertEquals(View.VISIBLE, h.itemView.getVisibility());
    }

    /** Swipes a member's row open and presses its delete button, then OK. */
    void removeRow(RecyclerView m, String name) throws Exception {
        View[] row = new View[1];
        waitFor(name + "'s row", () -> {
            // The loop starts at 1 to skip the header row.
            for (int i = 1; i < m.getAdapter().getItemCount(); i++)
                if (name.contentEquals(((TextView) bound(m, i).findViewById(R.id.tv_user_name)).getText()))
                    row[0] = bound(m, i);
            return row[0] != null;
        });
        // Touching down at x=200 and moving to x=100 swipes the row 100 px left, which reveals its
        // delete button.
        touch(row[0].findViewById(R.id.ll_data), MotionEvent.ACTION_DOWN, 200);
        touch(row[0].findViewById(R.id.ll_data), MotionEvent.ACTION_MOVE, 100);
        row[0].findViewById(R.id.btn_delete).performClick();
        ok();
    }

    @Test
    public void removeAMemberAndLeaveTheGroup() throws Exception {
        meetBob();
        AcChat a = openChat(group());
        // The call button is hidden in a group chat.
        assertEquals(View.GONE, a.findViewById(R.id.ibCall).getVisibility());
        RecyclerView m = a.findViewById(R.id.lvContacts);
        removeRow(m, "Carol");
        // Carol's device gets a delChat packet once she is removed.
        waitFor("Carol removed", () -> carol.packets().toString().contains(".delChat.sender"));
        // Removing this device's own row leaves the group, so the screen finishes and Bob gets a
        // leaveChat packet.
        removeRow(m, ChatUser.getMyChatUser(a).getName());
        assertTrue(a.isFinishing());
        bobGets(".leaveChat.sender");
    }

    /** A group's info names Carol its operator; then someone with no user stored here types. */
    @Test
    public void groupShowsItsOperatorAndSkipsTypingOfAnUnknownUser() throws Exception {
        meetBob();
        String g = group();
        AcChat a = openChat(g);
        Bus.getInstance().post(new ChatInfoResponseEvent(new Dialog(new JSONObject().put("chatId", g).put("members", new JSONArray()
                .put(new JSONObject().put("userId", bobId).put("role", "user")).put(new JSONObject().put("userId", carolId).put("role", "operator"))))));
        RecyclerView m = a.findViewById(R.id.lvContacts);
        // An operator's row shows the operator label, a space, and the name.
        String op = app.getString(R.string.action_operator) + " Carol";
        waitFor(op, () -> {
            for (int i = 1; i < m.getAdapter().getItemCount(); i++)
                if (op.contentEquals(((TextView) bound(m, i).findViewById(R.id.tv_user_name)).getText()))
                    return true;
            return false;
        });
        Bus.getInstance().post(new UserTypingMsgReceiveEvent(g, "stranger"));
        // Typing by a user who isn't stored here leaves the typing line hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tvTyping).getVisibility());
    }

    @Test
    public void addPeopleTurnsAP2pChatIntoAGroup() throws Exception {
        meetBob();
        meetCarol();
        carol.sendText("user+" + me, "hey");
        waitFor("Carol", () -> db().findChatUserById(carolId, false, 103) != null);
        ChatUser c = db().findChatUserById(carolId, false, 103);
        c.setOwn(true);
        db().saveChatUser(c);
        AcChat a = openChat("user+" + bobId);
        RecyclerView m = a.findViewById(R.id.lvContacts);
        waitFor("the header", () -> bound(m, 0).findViewById(R.id.iv_add_user_to_chat).hasOnClickListeners());
        bound(m, 0).findViewById(R.id.iv_add_user_to_chat).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The picker is opened with the same intent the chat started, and its result is passed
        // back to the chat by hand at 772.
        AcContactsMulti pick = open(AcContactsMulti.class, r.intent).get();
        ListView lv = pick.findViewById(R.id.content_list);
        waitFor("the contacts", () -> lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (carolId.equals(((ChatUser) lv.getAdapter().getItem(i)).getUserId()))
                lv.getAdapter().getView(i, null, lv).performClick();
        pick.findViewById(R.id.btn_right).performClick();
        waitFor("the group", pick::isFinishing);
        shadowOf(a).receiveResult(r.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // After people are added, the chat moves to a new id starting with "g", stored with Carol
        // as a member.
        waitFor("the group's chat", () -> a.getChatId().startsWith("g") && db().findDialog(a.getChatId(), false, true) != null);
        assertTrue(db().findDialog(a.getChatId(), false, true).getMembers().contains(new ChatMember(carolId, "user")));
    }

    /** Presses the chat picture in the members menu of a group and answers the camera with a photo. */
    AcChat takeGroupPicture() throws Exception {
        meetBob();
        AcChat a = openChat(group());
        RecyclerView m = a.findViewById(R.id.lvContacts);
        waitFor("the header", () -> bound(m, 0).findViewById(R.id.chat_info_icon).hasOnClickListeners());
        bound(m, 0).findViewById(R.id.chat_info_icon).performClick();
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AcCamera.class.getName(), cam.intent.getComponent().getClassName());
        // The camera is answered with the path of an 8×8 PNG. What follows depends on whether a
        // crop app is installed.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent().putExtra("path_to_media", picture("me.png").getPath()));
        return a;
    }

    @Test
    public void changeAGroupsPictureWithCameraAndCrop() throws Exception {
        // With a crop handler installed, the chat starts a crop for the taken photo.
        installAppFor("com.android.camera.action.CROP", "image/*");
        AcChat a = takeGroupPicture();
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1007, crop.requestCode);
        // The crop returns a 40×40 bitmap in the "data" extra, which is uploaded as the chat
        // photo.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertTrue(bobGets("info.chatrobot.sender").getJSONObject("model").getString("chatPhoto").startsWith("http://127.0.0.1"));
    }

    @Test
    public void aGroupPictureWithoutACropAppIsTakenAsIs() throws Exception {
        // Without a crop app the taken photo itself is uploaded and sent as chatPhoto.
        takeGroupPicture();
        assertTrue(bobGets("info.chatrobot.sender").getJSONObject("model").getString("chatPhoto").startsWith("http://127.0.0.1"));
    }

    @Test
    public void editAGroupsInfo() throws Exception {
        meetBob();
        AcChat a = openChat(group());
        // Clicking the title shows an edit form, and saving it renames the chat.
        a.findViewById(R.id.tvChatTitle).performClick();
        View f = form(a, "Save");
        ((EditText) find(f, EditText.class, null)).setText("Team");
        button(f, "Save").performClick();
        waitFor("the new name", () -> "Team".contentEquals(((TextView) a.findViewById(R.id.tvChatTitle)).getText()));
    }

    @Test
    public void muteAndUnmuteAChat() throws Exception {
        meetBob();
        String chat = "user+" + bobId;
        RecyclerView m = openChat(chat).findViewById(R.id.lvContacts);
        waitFor("the header", () -> bound(m, 0).findViewById(R.id.iv_disable_notification).hasOnClickListeners());
        View header = bound(m, 0);
        header.findViewById(R.id.iv_disable_notification).performClick();
        // The mute flag is stored on the chat right away, and the header swaps its icon.
        assertTrue(db().findDialog(chat, false, false).isDisableNotification());
        assertEquals(R.drawable._mute_audio, drawable(header, R.id.iv_disable_notification));
        header.findViewById(R.id.iv_disable_notification).performClick();
        assertFalse(db().findDialog(chat, false, false).isDisableNotification());
    }

    /** Long-presses Bob's "hi" and picks the menu's item. */
    void menu(AcChat a, int item) {
        // Position 2 is Bob's "hi", after the two rows that come before the messages.
        bound(list(a), 2).findViewById(R.id.tvTextMsg).performLongClick();
        ListView lv = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        lv.performItemClick(null, item, item);
        idle();
    }

    @Test
    public void copyQuoteShareAndDeleteATextMessage() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        // Menu items 0..3 are copy, quote, share and delete, each checked right after its pick.
        menu(a, 0);
        assertEquals("hi", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        menu(a, 1);
        assertEquals("Bob: hi", input(a).getText().toString());
        menu(a, 2);
        assertEquals("hi", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(a, 3);
        assertEquals(0, db().getMessages("user+" + bobId, 0).size());
        // After the delete the store is empty and a single row is left in the list.
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    @Test
    public void openTheSendersCardFromAMessage() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        boundLast(list(a)).findViewById(R.id.ivAvatar).performClick();
        assertEquals(bobId, shadowOf(a).getNextStartedActivity().getStringExtra("user_id"));
    }

    @Test
    public void playAndPauseAVoiceMessage() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        String url = upload("voice.mp3");
        // The player shadow is told the url's media lasts 3000 ms, so it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = bobSends(a, "audio.routerobot.sender", new JSONObject().put("url", url).put("length", 3)).findViewById(R.id.ivPlay);
        play.performClick();
        // Play swaps the icon to pause, and a second press swaps it back.
        assertEquals(R.drawable._pause_s, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable._play_s, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void previewAPictureAndPlayAVideoAndShowAStickerFromMessages() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        String url = upload("cat.png");
        ImageView pic = bobSends(a, "image.routerobot.sender", new JSONObject().put("url", url).put("preview", url).put("name", "cat.png")).findViewById(R.id.ivPicture);
        // The picture becomes clickable only once it has loaded.
        waitFor("the picture", pic::isClickable);
        pic.performClick();
        assertEquals("cat.png", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // A viewer for mp4 over http and file lets the video click resolve to a started activity.
        installAppFor(Intent.ACTION_VIEW, "video/mp4", "http", "file");
        ImageView video = bobSends(a, ".videoMsg.sender", new JSONObject().put("url", url).put("preview", url).put("name", "clip").put("type", "mp4")).findViewById(R.id.ivPicture);
        waitFor("the video's preview", video::isClickable);
        video.performClick();
        assertEquals("video/mp4", shadowOf(a).getNextStartedActivity().getType());
        ImageView sticker = bobSends(a, ".sticker.sender", new JSONObject().put("id", "smile")).findViewById(R.id.ivPicture);
        // The sticker's address is built from its id.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(sticker).startsWith("https://stickers.example/stickers/smile.png"));
    }

    @Test
    public void openAFileMessageWithItsType() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        // The pdf mapping lets the opened file's type come from its name's extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        bobSends(a, "file.routerobot.sender", new JSONObject().put("url", upload("report.pdf")).put("name", "report.pdf"))
                .findViewById(R.id.ivPicture).performClick();
        assertEquals("application/pdf", shadowOf(a).getNextStartedActivity().getType());
    }

    @Test
    public void aChatShowsItsPictureInTheTitle() throws Exception {
        meetBob();
        ImageView avatar = openChat("user+" + bobId).findViewById(R.id.ivChatAvatar);
        waitFor("the picture", () -> avatar.getDrawable() != null);
    }

    @Test
    public void openingAChatRefreshesTheOtherPersonsProfile() throws Exception {
        meetBob();
        ChatUser b = db().findChatUserById(bobId, false, 103);
        b.setName("B.");
        db().saveChatUser(b);
        openChat("user+" + bobId);
        waitFor("Bob's name", () -> "Bob".equals(db().findChatUserById(bobId, false, 103).getName()));
    }

    @Test
    public void leaveTheChatByBackOrSwipe() throws Exception {
        meetBob();
        AcChat a = openChat("user+" + bobId);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Back finishes the chat and starts AcDrawer.
        assertEquals(AcDrawer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AcChat b = openChat("user+" + bobId);
        touch(list(b), MotionEvent.ACTION_DOWN, 100);
        // A touch from x=100 to x=300, 200 px to the right, also closes the chat.
        touch(list(b), MotionEvent.ACTION_UP, 300);
        assertTrue(b.isFinishing());
    }
}
