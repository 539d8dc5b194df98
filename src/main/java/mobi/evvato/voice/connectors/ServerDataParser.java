/*
 * Receives JSON packets pushed by the server, sorts them into two queues and handles each one in a
 * Runnable given to an executor. The handler picks a routine from the packet's class string; those
 * routines store users, dialogs and messages through DbHelper, update preferences and raise Bus
 * events. Delivery and read receipts wait in their own queue until the main queue is empty and no
 * handler is running. Three event kinds are held back while ModCombo is registered on the Bus.
 * They are posted in one batch once all work is done.
 */
package mobi.evvato.voice.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.AcOperatorChat;
import mobi.evvato.voice.AcQrCode;
import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.AuthStepResponse;
import mobi.evvato.voice.events.CallCompanyResponseEvent;
import mobi.evvato.voice.events.ChatInfoRequest;
import mobi.evvato.voice.events.ChatInfoResponseEvent;
import mobi.evvato.voice.events.CheckUserStatusInContactsResponseEvent;
import mobi.evvato.voice.events.DelDialogEvent;
import mobi.evvato.voice.events.DialogsUpdateEvent;
import mobi.evvato.voice.events.FormReceiveEvent;
import mobi.evvato.voice.events.GetMySelfRequest;
import mobi.evvato.voice.events.GetMySelfResponse;
import mobi.evvato.voice.events.GetOperatorCompanyInfo;
import mobi.evvato.voice.events.MsgUpdatedEvent;
import mobi.evvato.voice.events.SetContactEvent;
import mobi.evvato.voice.events.SyncContactsRequest;
import mobi.evvato.voice.events.UserTypingMsgReceiveEvent;
import mobi.evvato.voice.events.WakeUpEvent;
import mobi.evvato.voice.events.sip.SenderCallSignalingEvent;
import mobi.evvato.voice.listeners.BtcEventHelper;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.SendBar;
import mobi.evvato.voice.modules.ModCombo;
import mobi.evvato.voice.tool.BtcCrypter;
import mobi.evvato.voice.tool.BtcTools;
import mobi.evvato.voice.tool.FMLRenderer;
import mobi.evvato.voice.tool.MsgCryptFacade;
import mobi.evvato.voice.tool.Notificator;
import mobi.evvato.voice.tool.SendBarRenderer;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.tool.Zizzer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataParser {

    /**
     * Packets waiting for a handler, in arrival order; every packet goes here except delivery and
     * read receipts.
     */
    private ConcurrentLinkedQueue<JSONObject> queue = new ConcurrentLinkedQueue<JSONObject>();
    /**
     * Delivery and read receipts, held back until the main queue has drained and no handler is
     * running.
     */
    private ConcurrentLinkedQueue<JSONObject> statusQueue = new ConcurrentLinkedQueue<JSONObject>();

    /**
     * Number of handlers that have started and not yet finished. It is changed only through the
     * synchronized methods below, so it is guarded by this object's lock.
     */
    private int threadCount = 0;

    private Context ctx = App.getInstance();
    private DbHelper base = DbHelper.getInstance();
    private SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

    /**
     * Maps an event's simple class name to the time, from System.currentTimeMillis, when postEvent
     * last posted that class.
     */
    private Map<String, Long> tracker  = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Span in milliseconds, compared against System.currentTimeMillis, during which postEvent
     * drops a repeat of the same event class while ModCombo is registered.
     */
    private final static Long TIME_WINDOW = 60L;
    /**
     * Events that handleEvent holds back while ModCombo is registered; resetEvents posts and
     * empties them.
     */
    private volatile Set<Bus.Event> events = Collections.synchronizedSet(new HashSet<Bus.Event>());
    private final SynchronizedSharedPreferences sPref = SynchronizedSharedPreferences.create(ctx).init();
    private synchronized int getThreadCount() {
        return threadCount;
    }

    private synchronized void incrThreadCounter() {
        threadCount ++;
    }

    private synchronized void decrThreadCounter() {
        threadCount --;
    }

    /**
     * Takes at most one packet per call. If more than ten handlers are running, the packet stays
     * queued and is picked up by a later call, either from updateQueue or from a finishing
     * handler.
     */
    private void parse() {
        if (threadCount > 10) return;
        final JSONObject jo = queue.poll();
        if (jo == null) {
            // While a worker still runs, its message may not be saved yet; the last worker to
            // finish moves the receipts over instead.
            if (statusQueue.size() != 0 && getThreadCount() == 0) {
                parseStatus();
            }
            return;
        }
        // The counter goes up before the Runnable is handed off, so a concurrent call already sees
        // this handler as running.
        incrThreadCounter();
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                // May be null when the packet has no model. Branches that dereference it then
                // throw, and the catch below reports the failure.
                final JSONObject model = jo.optJSONObject("model");

                Thread.currentThread().setName("message " + jo.optString("class"));
                try {
                    // The strings below follow getFormClass. For example, ".setCt.sender" is a
                    // packet with no class and no formId, robotId "setCt" and companyId "sender".
                    final String formClass = getFormClass(jo);
                    if (formClass.length() > 0) {
                        // Several packet kinds match no handler and are consumed silently, for
                        // example ".contactSync.sender" and ".getUserInfo.sender".
                        if (".setCt.sender".equalsIgnoreCase(formClass)) {
                            processSetContact(model);
                        } else if (".updateCt.sender".equalsIgnoreCase(formClass)) {
                            processSetContact(model);
                        } else if (".vibro.sender".equalsIgnoreCase(formClass)) {
                            processVibro(model, jo);
                        } else if (".contactSync.sender".equalsIgnoreCase(formClass)) {
                        } else if ("isauth.authrobot.sender".equalsIgnoreCase(formClass)) {
                        } else if (".callState.sender".equalsIgnoreCase(formClass)) {
                            processSipCallState(jo);
                        } else if (".deliv.sender".equalsIgnoreCase(formClass)) {
                            processDelivered(model, jo);
                        } else if (".read.sender".equalsIgnoreCase(formClass)) {
                            processRead(model, jo);
                        } else if (".startSyncCt.sender".equalsIgnoreCase(formClass)) {
                            // Marks contacts as not synced before the sync starts, so
                            // processChatInfoNotification waits for the flag instead of using
                            // stale contacts.
                            pref.edit().putBoolean("ct_synced", false).apply();
                            handleEvent(new SyncContactsRequest(model.optBoolean("sync_user_ct")));
                        } else if ("info.chatrobot.sender".equalsIgnoreCase(formClass)) {
                            processInfoChat(model);
                        } else if (".authNative.sender".equalsIgnoreCase(formClass)) {
                            processAuth(model, jo);
                        } else if (".addChat.sender".equalsIgnoreCase(formClass)) {
                            processNotificationAdd(model, jo);
                        } else if (".updChat.sender".equalsIgnoreCase(formClass)) {
                            processUpdateChat(jo);
                        } else if (".delChat.sender".equalsIgnoreCase(formClass)) {
                            processNotificationDel(model, jo);
                        } else if (".leaveChat.sender".equalsIgnoreCase(formClass)) {
                            processNotificationLeave(model, jo);
                        } else if (".ntfChat.sender".equalsIgnoreCase(formClass)) {
                            processNotifyChat(model, jo);
                        } else if (".keyChat.sender".equalsIgnoreCase(formClass)) {
                            processUpdateChatEncrKey(jo.optString("chatId"), model);
                        } else if (".chatSetNotification.sender".equalsIgnoreCase(formClass)) {
                            processChatInfoNotification(model);
                        } else if (".getUserInfo.sender".equalsIgnoreCase(formClass)) {
                        } else if (".oStatusInfo.sender".equalsIgnoreCase(formClass)) {
                            processUpdateStatus(model);
                        } else if ("text.routerobot.sender".equalsIgnoreCase(formClass)) {
                            processTextRoute(model, jo);
                        } else if ("typing.routerobot.sender".equalsIgnoreCase(formClass)) {
                            // Typing notices are only useful to an open chat screen, so they are
                            // dropped when neither chat screen is registered.
                            if (Bus.getInstance().isRegistered(AcChat.class.getSimpleName()) || Bus.getInstance().isRegistered(AcOperatorChat.class.getSimpleName())) {
                                handleEvent(new UserTypingMsgReceiveEvent(jo.getString("chatId"), model.getString("from")));
                            }
                        } else if (".areYouOnline.sender".equalsIgnoreCase(formClass)) {
                            App.log("Server ask is online...");
                            handleEvent(new WakeUpEvent());
                        } else if (".updateStorage.sender".equalsIgnoreCase(formClass)) {

                        } else if (".clientMonitoring.sender".equalsIgnoreCase(formClass)) {
                            pref.edit().putBoolean("pref_track_user_action", model.optBoolean("enabled")).apply();
                        } else if (".getSelfInfo.sender".equals(formClass)) {
                            processGetSelfInfo(model);
                        } else if (".checkUserStatus.sender".equalsIgnoreCase(formClass)) {
                            String uId = model.optString("userId");
                            boolean isOnline = "online".equalsIgnoreCase(model.optString("status"));
                            base.setChatUserStatus(uId, isOnline);
                            handleEvent(new CheckUserStatusInContactsResponseEvent(uId, isOnline));
                        } else if (formClass.endsWith(".alert.sender")) {
                            processAlert(jo);
                        } else if (formClass.startsWith("contact.contact.")) {
                            processCompanyCard(jo);
                        } else {
                            processOtherMessages(jo);
                        }
                    }
                } catch (Exception e) {
                    App.track(e);
                } finally {
                    // Runs even when a handler throws, so the counter stays balanced and the
                    // status queue can still be released.
                    decrThreadCounter();
                }

                // Each finishing handler starts at most one further packet. Otherwise the last
                // handler to go idle either releases the receipts or flushes the buffered events.
                if (queue.size() != 0) {
                    parse();
                } else {
                    if (getThreadCount() == 0) {
                        if (statusQueue.size() != 0) {
                            parseStatus();
                        } else {
                            resetEvents();
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves each chat from chatList only when one of its members has the user id stored under
     * my_userid, compared case-insensitively. A malformed entry is reported and skipped, and the
     * rest are still processed.
     */
    private void processUpdateChat(JSONObject jo) {
        JSONArray chatList = jo.optJSONArray("chatList");
        if (chatList == null || chatList.length() == 0) return;
        for (int i = 0; i < chatList.length(); i++) {
            try {
                Dialog chat = new Dialog(chatList.getJSONObject(i));
                for (ChatMember member : chat.getMembers()) {
                    if (member.getUserId() !=null && member.getUserId().length() > 0 && member.getUserId().equalsIgnoreCase(pref.getString("my_userid", ""))) {
                        base.saveDialog(chat);
                        break;
                    }
                }
            } catch (Exception e) {
                App.track(e);
            }
        }

    }

    /**
     * Keeps the encrypted_chats preference set and the dialog's key in step. When both encrKey and
     * senderKey are present, the chat key is decrypted with the sender's public key and the chat
     * is marked encrypted. Otherwise the chat is unmarked and its key is set to the empty string.
     * The refreshed dialog is then posted straight to the Bus, bypassing the buffer and repeat
     * window of handleEvent.
     */
    private void processUpdateChatEncrKey(String chatId, JSONObject model) {
        try {
            // A copy: the set the preferences return must not be changed, or the edit below
            // would see no change and never write it.
            Set<String> set = new HashSet<>(pref.getStringSet("encrypted_chats", new HashSet<String>()));
            String encrKey = model.optString("encrKey");
            String senderPub = model.optString("senderKey");

            String chatKey = "";

            if (!encrKey.isEmpty() && !senderPub.isEmpty()) {

                BtcCrypter bc = new BtcCrypter(ctx);

                chatKey = bc.decrypt(bc.pubKeyFromString(senderPub), encrKey);

                set.add(chatId);

                App.log("senderKey: chat " + chatId + " set encrypted");
            } else {
                set.remove(chatId);
                App.log("senderKey: chat " + chatId + " set decrypted");
            }

            pref.edit().putStringSet("encrypted_chats", set).apply();
            base.setDialogKey(chatId, chatKey);

            Dialog dialog = base.findDialog(chatId, false, true);
            Bus.getInstance().post(new ChatInfoResponseEvent(dialog));
        } catch (Exception e) {
            App.track(e);
        }
    }

    /**
     * For each company in list, records it as online only when status is exactly "online" and adds
     * its id to the PREF_OPERATORS_CHATS set. The set is then written back and a dialog refresh is
     * posted directly.
     */
    private void processUpdateStatus(JSONObject model) {
        JSONArray list = model.optJSONArray("list");
        if(list != null) {
            JSONObject comp;
            String id;
            String status;
            Set<String> ids = sPref.getStringSet("PREF_OPERATORS_CHATS");
            for (int i = 0; i < list.length(); i++) {
                comp = list.optJSONObject(i);
                id = comp.optString("companyId");
                status = comp.optString("status");
                if(status != null && id != null) {
                    base.setChatUserStatus(id, status.equals("online"));
                }
                if(!ids.contains(id)) {
                    ids.add(id);
                }
            }
            sPref.putStringSet("PREF_OPERATORS_CHATS", ids);
            Bus.getInstance().post(new DialogsUpdateEvent());
        }
    }

    /**
     * Moves the held receipts to the main queue and handles them like any other packet. It runs
     * only when nothing else is queued or running, so the messages they refer to have already been
     * stored.
     */
    private void parseStatus() {
        queue.addAll(statusQueue);
        statusQueue.clear();
        parse();
    }

    /**
     * Buffered events go through postEvent, so the repeat window still applies to them. A worker
     * buffering an event meanwhile waits on the set, so nothing is cleared unposted.
     */
    private void resetEvents() {
        synchronized (events) {
            for (Bus.Event e : events) {
                postEvent(e);
            }
            events.clear();
        }
    }

    /**
     * Turns a call-state packet into a SenderCallSignalingEvent. "ring", "close" and "run" set the
     * type. A close carries busy or manual from code and any other code maps to the from-comet
     * close type. A run is hide-screen when from_me is true and confirmed otherwise. An unknown
     * state leaves the type null. A missing field ends the method with a log entry and nothing
     * posted.
     */
    private void processSipCallState(JSONObject jo) {
        try {
            JSONObject model = jo.getJSONObject("model");
            String state = model.getString("state");
            String sipLogin = model.getString("sipLogin");
            String userId = model.getString("userId");
            String devId = model.getString("devId");

            App.log("sip sender", "\tstate: " + state + "\tuserId: " + userId + "\tdevId: " + devId + "\tsipLogin: " + sipLogin);

            ChatUser cu = DbHelper.getInstance().findChatUserById(userId, false, 103);
            if (cu == null) {
                cu = new ChatUser();
                cu.setUserId(userId);

                cu.setName(App.getInstance().getString(2131231085));
            }

            SenderCallSignalingEvent event;
            String type = null;
            String closeType = null;
            String runType = null;

            if (state.equals("ring")) {
                type = SenderCallSignalingEvent.SENDER_EVENT_TYPE_RING;
            } else if (state.equals("close")) {
                type = SenderCallSignalingEvent.SENDER_EVENT_TYPE_CLOSE;
                if (model.getString("code").equals("busy")) {
                    closeType = SenderCallSignalingEvent.SENDER_CLOSE_TYPE_BUSY;
                } else if (model.getString("code").equals("manual")) {
                    closeType = SenderCallSignalingEvent.SENDER_CLOSE_TYPE_MANUAL;
                } else {
                    closeType = SenderCallSignalingEvent.SENDER_CLOSE_TYPE_FROME_COMET;
                }

                App.log("close ");
            } else if (state.equals("run")) {
                type = SenderCallSignalingEvent.SENDER_EVENT_TYPE_RUN;
                if (model.getBoolean("from_me")) {
                    runType = SenderCallSignalingEvent.SENDER_RUN_TYPE_HIDE_SCREEN;
                } else {
                    runType = SenderCallSignalingEvent.SENDER_RUN_TYPE_CONFIRMED;
                }
            }
            event = new SenderCallSignalingEvent(type, userId, sipLogin, devId);
            if (closeType != null) {
                event.setCloseType(closeType);
            }

            if (runType != null) {
                event.setRunType(runType);
            }
            Bus.getInstance().post(event);
        } catch (JSONException e) {
            App.log(ServerDataParser.class.getSimpleName(), "unexpected exception: " + e.getMessage());
            return;
        }
    }

    /**
     * Refreshes the unread badge first, then keeps the packet only if its class names one of the
     * listed media kinds or its view serialises to more than five characters. An empty view, "{}",
     * is two characters and is dropped.
     */
    private void processOtherMessages(JSONObject jo) {
        App.log("unexpected form :::::::> " + jo);
        int count = DbHelper.getInstance().getCountUnreadMessanges();
        Tool.updateIconDialogUnreadCount(count, ctx);

        FMessage msg = new FMessage(jo);
        if (!msg.getFormClass().contains("videoMsg") && !msg.getFormClass().contains("shareMyLocation") && !msg.getFormClass().contains("route") && !msg.getFormClass().contains("sticker") && !(msg.getView().toString().length() > 5)) {
            App.log("ignored :::::::> " + jo);
            return;
        }
        // A linked message without a creation time borrows time, server id and status from the
        // message it links to. If that message is not stored, it gets the current time and status
        // 4.
        if (msg.getCreated() < 1 && base.isFmessageLinked(msg)) {
            FMessage fm = base.findFMessage(msg.getLinkId(), msg.getChatId(), true);
            msg.setCreated(fm != null ? fm.getCreated() : System.currentTimeMillis());
            msg.setServerId(fm != null ? fm.getServerId() : msg.getServerId());
            msg.setStatus(fm != null ? fm.getStatus() : 4);
        }
        FMLRenderer.preloadLinks(msg.getView());

        saveToBase(msg);

        checkIfDlgExists(msg.getChatId());
        // The message goes to an open screen as an event when one of the four receivers is
        // registered, and becomes a system notification otherwise.
        if (Bus.getInstance().isRegistered(AcChat.class.getSimpleName()) || Bus.getInstance().isRegistered(AcOperatorChat.class.getSimpleName()) || Bus.getInstance().isRegistered(AcQrCode.class.getSimpleName()) || Bus.getInstance().isRegistered(ModCombo.class.getSimpleName())) {
            handleEvent(new FormReceiveEvent(msg));
        } else {
            App.postNotification(msg);
        }

    }

    /**
     * Polls the ct_synced flag every 100 ms, up to 600 times, so it waits about 60 seconds at
     * most. Meanwhile the handler keeps its place in the counter, which also holds back the
     * receipts. An interrupt ends the wait by throwing out to the handler's catch.
     */
    private void processChatInfoNotification(JSONObject model) throws InterruptedException, JSONException {
        int counter = 0;
        while (!pref.getBoolean("ct_synced", false) && counter < 600) {
            Thread.sleep(100);
            counter++;
        }

        if (!pref.getBoolean("ct_synced", false)) {
            App.log("Contacts are not synced, chat list ignored");
            return;
        }

        JSONArray chats = model.optJSONArray("chatList");
        JSONObject chatJ;
        // chatList is read without a null check; if it is absent the loop throws and the handler's
        // catch reports it.
        for (int i = 0; i < chats.length(); i++) {
            chatJ = chats.getJSONObject(i);
            handleEvent(new ChatInfoResponseEvent(base.saveDialog(new Dialog(chatJ))));
        }
    }

    /**
     * The form is compared with the stored one before it is overwritten, so the event fires only
     * when the company's form really changed. The form is stored in either case.
     */
    private void processCompanyCard(JSONObject jo) {
        FMessage message = new FMessage(jo);
        if (base.isFormChanged(message.getFrom(), message.getView().toString())) {
            handleEvent(new CallCompanyResponseEvent(message));
        }
        base.setCompForm(message.getFrom(), jo.toString(), message.getView().toString());
    }

    /**
     * Rewrites an alert as a sticker message. The sticker id is the src of the first view item
     * with backslashes removed, so "img\/a.png" becomes "img/a.png". The view is then emptied. A
     * missing items array throws to the handler's catch.
     */
    private void processAlert(JSONObject jo) throws JSONException {
        String stickerId;
        FMessage msg = new FMessage(jo);
        msg.setFormClass(".sticker.sender");
        stickerId = msg.getView().optJSONArray("items").getJSONObject(0).optString("src").replace("\\", "");
        msg.getModel().put("id", stickerId);
        msg.setView(new JSONObject());
        saveToBase(msg);

        checkIfDlgExists(msg.getChatId());
        if (Bus.getInstance().isRegistered(AcChat.class.getSimpleName()) || Bus.getInstance().isRegistered(AcOperatorChat.class.getSimpleName()) || Bus.getInstance().isRegistered(AcQrCode.class.getSimpleName()) || Bus.getInstance().isRegistered(ModCombo.class.getSimpleName())) {
            handleEvent(new MsgUpdatedEvent(null, msg));
        } else {
            App.postNotification(msg);
        }
    }

    /**
     * Stores the profile in preferences: companies as a string set, and contacts as JSON text,
     * written as "[]" when absent. It then posts the operator company info directly and the
     * self-info response through handleEvent.
     */
    private void processGetSelfInfo(JSONObject model) {
        List<Contact> contacts = new ArrayList<>();
        JSONArray jaContacts = model.optJSONArray("contacts");
        Set<String> comps = new HashSet<>();
        if (model.has("companies")) {
            JSONArray jaComs = model.optJSONArray("companies");
            for (int i = 0; i < jaComs.length(); i++) {
                comps.add(jaComs.optString(i));
            }
        }
        pref.edit()
                .putString("my_name", model.optString("name"))
                .putString("url_photo", model.optString("photo"))
                .putString("my_description", model.optString("description"))
                .putStringSet("companies", comps)
                .putString("profile_contacts", jaContacts == null ? new JSONArray().toString() : jaContacts.toString())
                .apply();
        if (jaContacts != null) {
            for (int i = 0; i < jaContacts.length(); i++) {
                contacts.add(new Contact(jaContacts.optJSONObject(i)));
            }
        }
        Bus.getInstance().post(new GetOperatorCompanyInfo(model));
        handleEvent(new GetMySelfResponse(model.optString("name"),
                model.optString("photo"),
                model.optString("description"),
                contacts,
                model.optBoolean("isAuth")));
    }

    /**
     * Contacts carried in the model are saved first, so the sender is known before the message is
     * decrypted, stored and shown. The dialog is then marked not deleted.
     */
    private void processTextRoute(JSONObject model, JSONObject jo) {
        processSetContact(model);

        FMessage msg = new FMessage(jo);
        msg = new MsgCryptFacade(ctx).tryDecrypt(model, msg);

        publishTextMsg(msg);

        base.updateDialogDeleted(msg.getChatId(), false);
    }

    /**
     * Builds a system text from a string resource and the names of the leaving users, then
     * publishes it as a message from the acting user with status 4. Own profile info is requested
     * afterwards.
     */
    private void processNotificationLeave(JSONObject model, JSONObject jo) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(2131230940));

        updateChatMembers(sb, false, jo, model);
        createTextMessage(sb, jo, model, 4);

        Bus.getInstance().post(new GetMySelfRequest());
    }

    /**
     * Routes a chat notice by its type; any type other than del, add or leave is ignored.
     */
    private void processNotifyChat(JSONObject model, JSONObject jo) {
        String type = model.optString("type");
        if (type != null) {
            if (type.equalsIgnoreCase("del")) {
                processNotificationDel(model, jo);
            } else if (type.equalsIgnoreCase("add")) {
                processNotificationAdd(model, jo);
            } else if (type.equalsIgnoreCase("leave")) {
                processNotificationLeave(model, jo);
            }
        }
    }

    /**
     * The removal text is a resource prefix, the names of the removed users, and a resource
     * suffix.
     */
    private void processNotificationDel(JSONObject model, JSONObject jo) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(2131230910));

        updateChatMembers(sb, false, jo, model);
        sb.append(ctx.getString(2131230930));
        createTextMessage(sb, jo, model, 4);
    }

    /**
     * Contacts are saved before members are updated, so the added users exist locally when the
     * dialog is saved.
     */
    private void processNotificationAdd(JSONObject model, JSONObject jo) {
        saveContacts(model);

        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(2131230937));
        updateChatMembers(sb, true, jo, model);
        sb.append(ctx.getString(2131230992));
        createTextMessage(sb, jo, model, 4);
    }

    /**
     * On a successful step, commit writes is_auth synchronously before the contact sync is
     * requested. A failure while setting up BtcTools is only printed and does not stop the
     * response. The AuthStepResponse is sent for every step, not just success.
     */
    private void processAuth(JSONObject model, JSONObject jo) {
        String step = model.optString("step");
        if ("success".equalsIgnoreCase(step)) {
            pref.edit().putBoolean("is_auth", true).commit();
            handleEvent(new SyncContactsRequest());

            try {
                BtcTools.getInstance(ctx, new BtcEventHelper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handleEvent(new AuthStepResponse(step, model.optString("error"), jo.optString("procId"), model.optString("devName")));
    }

    /**
     * Stores the dialog and reports it. For a p2p chat, each member already known locally is saved
     * again through processSaveUser, which for companies also preloads their send-bar links.
     */
    private void processInfoChat(JSONObject model) {
        Dialog dlg = base.saveDialog(new Dialog(model));
        handleEvent(new ChatInfoResponseEvent(dlg));

        if (model.has("p2p") && model.optBoolean("p2p", false)) {
            for (ChatMember member : dlg.getMembers()) {
                ChatUser cu = base.findChatUserById(member.getUserId(), false, 103);
                if (cu != null) {
                    processSaveUser(cu);
                }
            }
        }
    }

    /**
     * A message already at status 4 is left alone, so a repeated receipt causes no second update
     * or event. The unread badge is refreshed in every case.
     */
    private void processRead(JSONObject model, JSONObject jo) {
        String serverId = model.optString("packetId");
        FMessage msg = base.findFMessage(serverId, jo.optString("chatId"), true);
        if (msg != null && msg.getStatus() != 4) {
            msg.setStatus(4);
            base.updateChatStatus(msg);

            Notificator.getInstance(ctx).removeNotifications(msg.getChatId());

            handleEvent(new MsgUpdatedEvent(msg.getId(), msg));
        }
        int count = base.getCountUnreadMessanges();
        Tool.updateIconDialogUnreadCount(count, ctx);
    }

    /**
     * When no message matches the packetId, the status change is made through the chat id instead.
     * An event is posted only if that call returns a message.
     */
    private void processDelivered(JSONObject model, JSONObject jo) {
        String serverId = model.optString("packetId");
        FMessage msg = base.findFMessage(serverId, jo.optString("chatId"), true);
        if (msg != null) {
            msg.setStatus(2);
            base.updateChatStatus(msg);
            handleEvent(new MsgUpdatedEvent(msg.getId(), msg));
        } else {
            msg = base.updateChatStatus(jo.optString("chatId"), 2);
            if (msg != null) {
                handleEvent(new MsgUpdatedEvent(msg.getId(), msg));
            }
        }
    }

    /**
     * Uses the class field when present. Otherwise it joins formId (empty when absent), robotId
     * and companyId with dots. With formId absent, robotId "read" and companyId "sender", the
     * result is ".read.sender".
     */
    private String getFormClass(JSONObject jo) {
        return jo.has("class") ? jo.optString("class") : ((jo.has("formId") ? jo.optString("formId") : "") + "." + jo.optString("robotId") + "." + jo.optString("companyId"));
    }

    /**
     * A "begin" stores a vibro sticker and starts a Zizzer for the chat. Its last argument is true
     * only when the phone is idle, the notifications preference is on (default true), the dialog
     * exists and its notifications are enabled. Any other oper ends the Zizzer and stores the
     * elapsed time on the starting message.
     */
    private void processVibro(JSONObject model, JSONObject jo) throws JSONException {
        if ("begin".equalsIgnoreCase(model.optString("oper"))) {
            FMessage sticker = FMessage.createStickerFMessage("_vibro", jo.optString("chatId"));
            sticker.setServerId(jo.optString("packetId"));
            sticker.setCreated(jo.optLong("created"));
            sticker.setFrom(jo.optString("from"));
            sticker.setStatus(2);
            saveToBase(sticker);
            handleEvent(new MsgUpdatedEvent(null, sticker));
            Dialog dialog = base.findDialog(sticker.getChatId(), false, false);
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            Zizzer.getInstance(ctx).begin(sticker.getServerId(), sticker.getChatId(),
                    tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && pref.getBoolean("notifications", true) && dialog != null && !dialog.isDisableNotification());
        } else {
            Zizzer.ZResponce zr = Zizzer.getInstance(ctx).end(jo.optString("chatId"));
            if (zr != null && zr.startMsgId != null && zr.chatId != null) {
                FMessage message = base.findFMessage(zr.startMsgId, zr.chatId, true);
                if (message != null) {
                    JSONObject messageModel = message.getModel();
                    // The duration is the end packet's created minus the start message's created;
                    // 1000 and 4000 give 3000, in the server's time unit.
                    messageModel.put("zizz_time", jo.optLong("created") - message.getCreated());
                    message.setModel(messageModel);
                    saveToBase(message);
                    handleEvent(new MsgUpdatedEvent(null, message));
                }
            }
        }
    }

    /**
     * Each entry in cts is merged with the stored user of the same id, saved, and announced. The
     * event's flag is the negation of what saveChatUser returned. A missing cts, or a null model,
     * does nothing.
     */
    private void processSetContact(final JSONObject model) {
        if (model != null && model.has("cts")) {
            JSONArray arr = model.optJSONArray("cts");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject jo = arr.optJSONObject(i);

                String uid = jo.optString("userId");
                ChatUser oldCU = base.findChatUserById(uid, false, 103);
                ChatUser cu = new ChatUser(jo, oldCU);

                boolean isUpdated = processSaveUser(cu);
                Log.v(">>> " + ServerDataParser.class.getSimpleName(), "contact received: " + cu);
                if (cu.getUserId() != null && cu.getUserId().length() != 0) {
                    Tool.getP2PchatId(cu);
                }

                handleEvent(new SetContactEvent(cu, !isUpdated));
            }
        }
    }

    /**
     * Company users have their send-bar links preloaded before saving. The return value is
     * whatever saveChatUser reports.
     */
    private boolean processSaveUser(ChatUser cu) {
        if (cu.isCompany()) {
            SendBarRenderer.preloadLinks(SendBar.toJson(cu));
        }
        return base.saveChatUser(cu);
    }

    /**
     * Message, form and chat-info events are held back while ModCombo is registered. Every other
     * event goes straight to postEvent.
     */
    private void handleEvent(final Bus.Event e) {
        if ((e instanceof MsgUpdatedEvent || e instanceof FormReceiveEvent || e instanceof ChatInfoResponseEvent) && Bus.getInstance().isRegistered(ModCombo.class.getSimpleName())) {
            events.add(e);
        } else {
            postEvent(e);
        }
    }

    /**
     * While ModCombo is registered, an event is dropped if the same class was posted within
     * TIME_WINDOW. With a last post at 1000 and the current time 1050, 1000 + 60 >= 1050, so the
     * event is dropped. The time is recorded on every post, registered or not.
     */
    private void postEvent(Bus.Event e) {
        if (Bus.getInstance().isRegistered(ModCombo.class.getSimpleName())
                && tracker.containsKey(e.getClass().getSimpleName())
                && tracker.get(e.getClass().getSimpleName()) + TIME_WINDOW >= System.currentTimeMillis()) {
            return;
        }
        tracker.put(e.getClass().getSimpleName(), System.currentTimeMillis());
        Bus.getInstance().post(e);
    }

    /**
     * The built text overwrites the model's text, and that model becomes the message body. Sender
     * and status are set here rather than taken from the packet.
     */
    private void createTextMessage(StringBuilder sb, JSONObject jo, JSONObject model, int readStatus) {
        FMessage msg = new FMessage(jo);
        msg.setFrom(getActionUserId(model));
        msg.setStatus(readStatus);
        try {
            model.put("text", sb.toString());
        } catch (JSONException e) {
            App.track(e);
        }
        msg.setModel(model);
        publishTextMsg(msg);
    }

    /**
     * Applies an add or remove to the dialog's members and appends the users' names to sb. A
     * remove for an unknown chat asks the server for its info. An add for an unknown chat builds
     * the dialog from chatInfo. Nothing is saved when neither exists. With dontHandle present,
     * names are still appended, but members are unchanged and no events are raised.
     */
    private void updateChatMembers(StringBuilder sb, boolean isAdd, JSONObject jo, JSONObject model) {
        try {
            String chatId;
            if (jo.has("chatId")) {
                chatId = jo.optString("chatId");
            } else {
                chatId = model.optString("chatId");
                // Writing the chat id back into the packet lets createTextMessage build its
                // FMessage from the same packet with the right chat.
                jo.put("chatId", chatId);
            }
            if (model.has("contactsInfo")) {
                saveContacts(model);
            }

            Dialog dialog = base.findDialog(chatId, false, true);
            if (isAdd) {
                if (dialog == null) {
                    if (model.has("chatInfo")) {
                        dialog = new Dialog(model.optJSONObject("chatInfo"));
                    }
                }
            } else {
                if (dialog == null) {
                    handleEvent(new ChatInfoRequest(chatId));
                }
            }
            List<ChatMember> members;
            if (isAdd) {
                if (dialog != null) {
                    members = dialog.getMembers();
                } else {
                    members = new ArrayList<ChatMember>();
                }
            } else if (dialog != null) {
                members = dialog.getMembers();
            } else {
                members = new ArrayList<ChatMember>();
            }

            JSONArray arr = model.optJSONArray("users");
            boolean isMe = false;

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject userJson = arr.optJSONObject(i);
                    String uid = userJson.optString("userId");
                    if (ChatUser.USER_ID_MY.equalsIgnoreCase(uid)) {
                        isMe = true;
                    }

                    String name = userJson.optString("name");
                    if (name == null) {
                        sb.append("Anonymous");
                    } else {
                        // Each name gets a trailing space and a separator between entries, so
                        // users A and B produce "A , B ".
                        sb.append(name).append(" ");
                    }
                    if (i < arr.length() - 1) {
                        sb.append(", ");
                    }
                    if (!jo.has("dontHandle")) {
                        // The role defaults to "user" when it is missing or empty. Only members
                        // with the user role are added, as ChatMember defines equality.
                        ChatMember cm = new ChatMember(uid, userJson.has("role") ? (!userJson.optString("role").isEmpty() ? userJson.optString("role") : "user") : "user");
                        if (isAdd) {
                            if (ChatUser.USER_ID_MY.equalsIgnoreCase(uid)) {
                                isMe = true;
                            } else {
                                if (!members.contains(cm) && "user".equalsIgnoreCase(cm.getRole())) {
                                    members.add(cm);
                                }
                            }
                        } else {
                            if (members.contains(cm)) {
                                members.remove(cm);
                            }
                        }
                    }
                }
            } else {
                // Without a users list, the acting user decides whether the change concerns the
                // current user.
                isMe = ChatUser.USER_ID_MY.equalsIgnoreCase(getActionUserId(model));
            }
            if (dialog != null) {
                dialog.setMembers(members);
                dialog = base.saveDialog(dialog);
                if (!jo.has("dontHandle")) {
                    // When the current user was added or removed, the dialog's deleted flag
                    // follows the action and the matching event is raised. For other users, the
                    // updated dialog is just reported.
                    if (isMe) {
                        dialog.setDeleted(!isAdd);
                        DbHelper.getInstance().updateDialogDeleted(dialog.getChatId(), dialog.isDeleted());
                        if (isAdd) {
                            handleEvent(new ChatInfoResponseEvent(dialog));
                        } else {
                            handleEvent(new DelDialogEvent(chatId));
                        }
                    } else {
                        handleEvent(new ChatInfoResponseEvent(dialog));
                    }
                }
            }
        } catch (Exception e) {
            App.track(e);
        }
    }


    /**
     * Throws when actionUser is absent; callers catch this in their own handler or in the
     * handler's catch.
     */
    private String getActionUserId(JSONObject model) {
        return model.optJSONObject("actionUser").optString("userId");
    }

    private void saveContacts(JSONObject model) {
        JSONArray contactsInfo = model.optJSONArray("contactsInfo");
        if (contactsInfo != null && contactsInfo.length() > 0) {
            for (int i = 0; i < contactsInfo.length(); i++) {
                JSONObject userJson = contactsInfo.optJSONObject(i);
                ChatUser oldCU = base.findChatUserById(userJson.optString("userId"), false, 103);
                ChatUser cu = new ChatUser(userJson, oldCU);
                processSaveUser(cu);
            }
        }
    }

    /**
     * Whether the message is linked is checked before it is stored. A linked message never raises
     * a system notification when no chat screen is open.
     */
    private void publishTextMsg(FMessage msg) {
        boolean isLinked = base.isFmessageLinked(msg);
        saveToBase(msg);

        checkIfDlgExists(msg.getChatId());
        if (Bus.getInstance().isRegistered(AcChat.class.getSimpleName()) || Bus.getInstance().isRegistered(AcOperatorChat.class.getSimpleName()) || Bus.getInstance().isRegistered(ModCombo.class.getSimpleName())) {
            handleEvent(new MsgUpdatedEvent(null, msg));
        } else if (!isLinked)
            App.postNotification(msg);

        int count = base.getCountUnreadMessanges();
        Tool.updateIconDialogUnreadCount(count, ctx);
    }

    /**
     * The current user's own messages go through the status update with 3 before being stored.
     * Other users' messages in the "alert" state play a sound first.
     */
    private void saveToBase(FMessage msg) {
        if (ChatUser.USER_ID_MY.equals(msg.getFrom())) {
            base.updateChatStatus(msg, 3);
        } else {
            if (msg.getState().equals("alert")) {
                Notificator.playSound();
            }
        }
        base.setFMessage(msg);
    }

    /**
     * Asks the server for chat info when a message arrives for a chat with no local dialog.
     */
    private void checkIfDlgExists(String chatId) {
        Dialog d = base.findDialog(chatId, false, false);
        if (d == null) {
            handleEvent(new ChatInfoRequest(chatId));
        }
    }

    /**
     * Public entry point for incoming packets. Read and delivery receipts are held in the status
     * queue and everything else goes to the main queue. Each call then tries to start one handler.
     */
    public void updateQueue(JSONObject jo) {
        String formClass = getFormClass(jo);
        if (".read.sender".equalsIgnoreCase(formClass) || ".deliv.sender".equalsIgnoreCase(formClass)) {
            statusQueue.add(jo);
        } else {
            queue.add(jo);
        }
        parse();
    }

}
