/*
 * At onCreate the service ensures a device id, loads the saved token, builds one ChatFacade and
 * one parser, and subscribes itself on the Bus to every request class. It also arms a repeating
 * alarm, listens for screen-off and starts the long poll. onEvent toggles the poll directly for
 * wake and disconnect; every other request runs handle on an App.tm worker. Server packets return
 * through onPacket, and poll health through onConnection. Several workers can run handle at the
 * same time, so the shared key set inFlight is a synchronized set.
 */
package mobi.evvato.voice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evvato.library.ChatFacade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import mobi.evvato.voice.connectors.CtConnector;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.connectors.ServerDataParser;
import mobi.evvato.voice.events.Add2ChatRequest;
import mobi.evvato.voice.events.Add2ChatResponseEvent;
import mobi.evvato.voice.events.AuthStepRequest;
import mobi.evvato.voice.events.CallCompanyRequest;
import mobi.evvato.voice.events.ChangeChatInfoRequest;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.events.ChangeContactsRequest;
import mobi.evvato.voice.events.ChatCtRemoveRequest;
import mobi.evvato.voice.events.ChatInfoRequest;
import mobi.evvato.voice.events.CheckUserStatusInContactsRequest;
import mobi.evvato.voice.events.ClearDataEvent;
import mobi.evvato.voice.events.ClearHistoryRequest;
import mobi.evvato.voice.events.CompanyStatusSetRequest;
import mobi.evvato.voice.events.DisableDevicesRequest;
import mobi.evvato.voice.events.DisconnectRequest;
import mobi.evvato.voice.events.EncryptGroupRequest;
import mobi.evvato.voice.events.ErrorEvent;
import mobi.evvato.voice.events.FileUpload2ServerRequest;
import mobi.evvato.voice.events.FindCtByPhoneRequest;
import mobi.evvato.voice.events.FindCtByPhoneResponseEvent;
import mobi.evvato.voice.events.ForceLocationEvent;
import mobi.evvato.voice.events.GetHistoryRequest;
import mobi.evvato.voice.events.GetHistoryResponceEvent;
import mobi.evvato.voice.events.GetMySelfRequest;
import mobi.evvato.voice.events.GetOperatorCompanyInfo;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.GetUserInfoResponse;
import mobi.evvato.voice.events.GlobalSearchRequestEvent;
import mobi.evvato.voice.events.GlobalSearchResponseEvent;
import mobi.evvato.voice.events.LeaveChatRequest;
import mobi.evvato.voice.events.MsgSendRequest;
import mobi.evvato.voice.events.MsgUpdatedEvent;
import mobi.evvato.voice.events.NeedUpdateEvent;
import mobi.evvato.voice.events.OnRegEvent;
import mobi.evvato.voice.events.RemoveContactEvent;
import mobi.evvato.voice.events.RemoveContactRequest;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.SendIAmOnlineRequest;
import mobi.evvato.voice.events.SendLocaleRequest;
import mobi.evvato.voice.events.SendQRRequest;
import mobi.evvato.voice.events.SendStickerRequest;
import mobi.evvato.voice.events.SendVibroRequest;
import mobi.evvato.voice.events.SetChatProfileRequest;
import mobi.evvato.voice.events.SetContactEvent;
import mobi.evvato.voice.events.SetMsgReadRequest;
import mobi.evvato.voice.events.SetMySelfRequest;
import mobi.evvato.voice.events.ShareLocationRequest;
import mobi.evvato.voice.events.ShopRequest;
import mobi.evvato.voice.events.StatisticInfoEvent;
import mobi.evvato.voice.events.StorageGetRequest;
import mobi.evvato.voice.events.StorageGetResponceEvent;
import mobi.evvato.voice.events.StorageSetRequest;
import mobi.evvato.voice.events.SyncContactsRequest;
import mobi.evvato.voice.events.SyncContactsResponseEvent;
import mobi.evvato.voice.events.UpdateLocationResponse;
import mobi.evvato.voice.events.UserStateRequest;
import mobi.evvato.voice.events.UserTypingMsgRequest;
import mobi.evvato.voice.events.VerChangeRequest;
import mobi.evvato.voice.events.WakeUpEvent;
import mobi.evvato.voice.events.sip.SipSendStatisticRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.receivers.AlarmReceiver;
import mobi.evvato.voice.receivers.GoBackgroundReceiver;
import mobi.evvato.voice.sip.SipEventStateMachine;
import mobi.evvato.voice.tool.MsgCryptFacade;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service between the Bus and the server: each request event becomes a ChatFacade call off
 * the main thread, and every packet from the server goes to the one ServerDataParser.
 */
public class SrvDispatcher extends Service implements Bus.Subscriber, ChatFacade.PacketListener {

    /**
     * True from onCreate until the end of onDestroy. isRunning returns it and ignores its context
     * argument.
     */
    private static volatile boolean running;

    /**
     * The Bus keys subscribers by simple class name, so each class here is registered under
     * getSimpleName. handle has a branch for every entry except WakeUpEvent and DisconnectRequest,
     * which onEvent handles itself. While the service is registered, these events reach a
     * subscriber and are never turned into NotDeliveredEvent.
     */
    private static final Class<?>[] REQUESTS = {WakeUpEvent.class, DisconnectRequest.class, ClearDataEvent.class,
            SendIAmOnlineRequest.class, VerChangeRequest.class, SendLocaleRequest.class, UserStateRequest.class,
            StatisticInfoEvent.class, SipSendStatisticRequest.class, GetOperatorCompanyInfo.class, ForceLocationEvent.class,
            ClearHistoryRequest.class, AuthStepRequest.class, GetMySelfRequest.class, SetMySelfRequest.class,
            StorageGetRequest.class, StorageSetRequest.class, SyncContactsRequest.class, ChangeContactRequest.class,
            ChangeContactsRequest.class, RemoveContactRequest.class, FindCtByPhoneRequest.class,
            GlobalSearchRequestEvent.class, GetUserInfoRequest.class, CheckUserStatusInContactsRequest.class,
            ChatInfoRequest.class, GetHistoryRequest.class, ChangeChatInfoRequest.class,
            SetChatProfileRequest.class, Add2ChatRequest.class, ChatCtRemoveRequest.class, LeaveChatRequest.class,
            EncryptGroupRequest.class, MsgSendRequest.class, ShareLocationRequest.class, SendStickerRequest.class,
            FileUpload2ServerRequest.class, SendVibroRequest.class, UserTypingMsgRequest.class, SetMsgReadRequest.class,
            SendFormRequest.class, ShopRequest.class, SendQRRequest.class, CallCompanyRequest.class,
            CompanyStatusSetRequest.class, DisableDevicesRequest.class};

    /**
     * The default shared preferences, which hold the udid, the token, the credentials and the sync
     * flags read below.
     */
    private SharedPreferences pref;
    private DbHelper db;
    private ServerDataParser parser;
    /**
     * Built once in onCreate with the udid, and this service as its packet listener.
     */
    private ChatFacade facade;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private GoBackgroundReceiver screenOff;
    /**
     * Keys of requests under way, so a repeated chat, user or history request is dropped meanwhile.
     */
    private final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isRunning(Context ctx) {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not offered.
        return null;
    }

    /**
     * Everything here runs before onCreate returns, so a resent request finds the dispatcher
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        db = DbHelper.getInstance();
        // A random UUID without its four hyphens leaves 32 hex characters. The id is written only
        // when absent, so it survives restarts.
        if (!pref.contains("udid")) {
            pref.edit().putString("udid", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        // Loaded before the facade starts polling, because call reads App.authToken on every
        // request.
        App.authToken = pref.getString("auth_token", null);
        facade = new ChatFacade(pref.getString("udid", ""), this);
        parser = new ServerDataParser();
        // Registered before the poll starts, so requests posted from the poll's first packets
        // already have a subscriber.
        for (Class<?> c : REQUESTS) {
            Bus.getInstance().register(this, c.getSimpleName());
        }
        SipEventStateMachine.init(this);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
        screenOff = new GoBackgroundReceiver();
        registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // startComet returns at once when a loop is already on.
        facade.startComet();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command only ensures the poll runs. START_STICKY lets the system recreate the
        // service after it is killed, and the intent is not read.
        facade.startComet();
        return START_STICKY;
    }

    /**
     * The state machine sends its last call stop while the connection is still up.
     */
    @Override
    public void onDestroy() {
        if (SipEventStateMachine.getInstance() != null) {
            SipEventStateMachine.getInstance().onDestroy();
        }
        // Unregistered before the poll stops, so no new request reaches this service while it
        // shuts down.
        Bus.getInstance().unregister(this);
        // Raises the poll generation; the running loop ends after its current poll returns.
        facade.stopComet();
        unregisterReceiver(screenOff);
        running = false;
        super.onDestroy();
    }

    public void callStart(String userId, ChatFacade.SendMsgListener l) {
        // Runs on a worker through facade.send, and the listener hears the result.
        facade.send("callStart", json("userId", userId), l);
    }

    public void callAccepted(String uid, String did, ChatFacade.SendMsgListener l) {
        facade.send("callAccepted", json("userId", uid, "devId", did), l);
    }

    /**
     * code is "busy" or "manual"; an empty or unknown uid is ignored by the server.
     */
    public void callStop(String uid, String did, String code, ChatFacade.SendMsgListener l) {
        facade.send("callStop", json("userId", uid, "devId", did, "code", code), l);
    }

    /**
     * Only the own login is asked for: userIds is null at every call.
     */
    public void getSipLogin(String[] userIds, ChatFacade.SipLoginListener l) {
        // userIds is not sent; the server answers for the signed-in user.
        facade.getSipLogin(l);
    }

    /**
     * The credentials of a successful authorization are kept before the parser sees the packet.
     */
    @Override
    public void onPacket(JSONObject jo) {
        JSONObject m = jo.optJSONObject("model");
        // The class and step are compared ignoring case; a packet without a model object is not
        // treated as a sign-in.
        if (".authNative.sender".equalsIgnoreCase(jo.optString("class")) && m != null && "success".equalsIgnoreCase(m.optString("step"))) {
            // Set before the prefs commit and before startComet, so the next poll and any later
            // call already carry the new token.
            App.authToken = m.optString("token");
            pref.edit().putString("my_userid", m.optString("userId")).putString("sip_password", m.optString("sipPassword"))
                    .putString("auth_token", App.authToken).commit();
            facade.startComet();
            // Uses the saved locale when one exists, else the device language. The request goes
            // through the Bus like any other.
            Bus.getInstance().post(new SendLocaleRequest(pref.getString("locale", Locale.getDefault().getLanguage())));
        }
        // Runs for every packet, sign-in or not, after the credentials are stored.
        parser.updateQueue(jo);
    }

    @Override
    public void onConnection(boolean up) {
        // The default is true, so the first successful poll changes nothing and the first failure
        // shows the status. The banner changes only on a transition: up, up, down, down gives one
        // show.
        if (pref.getBoolean("pref_connectivity", true) != up) {
            pref.edit().putBoolean("pref_connectivity", up).apply();
            if (up) {
                App.hideNetworkStatus();
            } else {
                App.showNetworkStatus();
            }
        }
    }

    @Override
    public void onEvent(final Bus.Event evt) {
        if (evt instanceof WakeUpEvent) {
            // Handled inline, because starting or stopping the poll does not block.
            facade.startComet();
        } else if (evt instanceof DisconnectRequest) {
            facade.stopComet();
        } else {
            // Other requests block on the network, so they leave the posting thread.
            App.tm.exec(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(evt);
                    } catch (Exception e) {
                        App.track(evt.getClass().getSimpleName(), e);
                        // A refused call throws "op: error", so a server error "not_auth" arrives
                        // as, for example, "getSelf: not_auth". String.valueOf turns a null
                        // message into "null", which does not match.
                        if (String.valueOf(e.getMessage()).endsWith(": not_auth")) {
                            sessionEnded();
                        }
                    }
                }
            });
        }
    }

    /**
     * The server ended a signed-in session: registration opens, once.
     */
    private synchronized void sessionEnded() {
        // synchronized with check-and-remove: when several workers fail with not_auth at once,
        // only the first posts OnRegEvent.
        if (pref.getBoolean("is_auth", false)) {
            pref.edit().remove("is_auth").commit();
            Bus.getInstance().post(new OnRegEvent());
        }
    }

    /**
     * Runs on a worker. Answers that come as packets reach the parser inside facade.call; the
     * events no packet gives are posted here.
     */
    private void handle(Bus.Event evt) throws Exception {
        if (evt instanceof ClearDataEvent) {
            try {
                facade.call("logout", new JSONObject());
            } finally {
                db.cleanBase();
                App.authToken = null;
                // The same udid is written back, so the device keeps its id after the wipe.
                pref.edit().putString("udid", facade.getUdid()).commit();
            }
        } else if (evt instanceof SendIAmOnlineRequest) {
            facade.call("online", json("key", ((SendIAmOnlineRequest) evt).getOnlineKey()));
        } else if (evt instanceof VerChangeRequest) {
            // The app's versionName is sent; the server decides whether an update is needed.
            JSONObject r = facade.call("version", json("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            if (r.optBoolean("needUpdate")) {
                Bus.getInstance().post(new NeedUpdateEvent());
            }
        } else if (evt instanceof SendLocaleRequest) {
            facade.call("setLocale", json("locale", ((SendLocaleRequest) evt).getLocale()));
        } else if (evt instanceof UserStateRequest) {
            // The event has no getters, so its own fields become the request body.
            facade.call("userState", fields(evt));
        } else if (evt instanceof StatisticInfoEvent) {
            facade.call("stat", json("data", ((StatisticInfoEvent) evt).getData()));
        } else if (evt instanceof SipSendStatisticRequest) {
            facade.call("callStat", json("model", ((SipSendStatisticRequest) evt).getModel()));
        } else if (evt instanceof GetOperatorCompanyInfo) {
            JSONArray ids = ((GetOperatorCompanyInfo) evt).getModel().optJSONArray("companies");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                // Only companies not found locally are fetched, one getUser call after another on
                // this worker.
                if (db.findChatUserById(ids.getString(i), false, 103) == null) {
                    getUser(ids.getString(i));
                }
            }
        } else if (evt instanceof ForceLocationEvent) {
            updateLocation();
        } else if (evt instanceof ClearHistoryRequest) {
            // Local history is cleared first, so it is gone even if the server call fails.
            db.clearHistory();
            facade.call("clearHistory", new JSONObject());
        } else if (evt instanceof AuthStepRequest) {
            AuthStepRequest r = (AuthStepRequest) evt;
            facade.call("auth", json("step", r.getStep(), "value", r.getValue(), "procId", r.getProcId()));
        } else if (evt instanceof GetMySelfRequest) {
            facade.call("getSelf", new JSONObject());
        } else if (evt instanceof SetMySelfRequest) {
            setMySelf((SetMySelfRequest) evt);
        } else if (evt instanceof StorageGetRequest) {
            String data = "";
            try {
                data = facade.call("storageGet", new JSONObject()).optString("data");
            } finally {
                // The waiter always gets an answer, with "" on failure; the exception is still
                // thrown afterwards.
                Bus.getInstance().post(new StorageGetResponceEvent(data));
            }
        } else if (evt instanceof StorageSetRequest) {
            facade.call("storageSet", json("data", ((StorageSetRequest) evt).getData()));
        } else if (evt instanceof SyncContactsRequest) {
            syncContacts(((SyncContactsRequest) evt).isFull());
        } else if (evt instanceof ChangeContactRequest) {
            ChangeContactRequest r = (ChangeContactRequest) evt;
            // A user carried by the event wins; otherwise the stored user is looked up, and when
            // none exists nothing is sent.
            ChatUser cu = r.getChatUser() != null ? r.getChatUser() : db.findChatUserById(r.getUserId(), false, 103);
            if (cu != null) {
                facade.call("setContact", json("user", cu.toJson()));
            }
        } else if (evt instanceof ChangeContactsRequest) {
            JSONArray users = new JSONArray();
            for (ChatUser cu : ((ChangeContactsRequest) evt).getUsers()) {
                users.put(cu.toJson());
            }
            // An empty list sends nothing.
            if (users.length() > 0) {
                facade.call("setContact", json("users", users));
            }
        } else if (evt instanceof RemoveContactRequest) {
            try {
                facade.call("removeContact", json("userId", ((RemoveContactRequest) evt).getChatUser().getUserId()));
            } finally {
                // Posted whether the removal succeeded or not.
                Bus.getInstance().post(new RemoveContactEvent());
            }
        } else if (evt instanceof FindCtByPhoneRequest) {
            ArrayList<ChatUser> users = new ArrayList<>();
            try {
                users = users(facade.call("findByPhone", json("phone", ((FindCtByPhoneRequest) evt).getPhone())));
            } finally {
                // On failure an empty list is posted, and the exception is thrown afterwards.
                Bus.getInstance().post(new FindCtByPhoneResponseEvent(users));
            }
        } else if (evt instanceof GlobalSearchRequestEvent) {
            ArrayList<ChatUser> users = new ArrayList<>();
            try {
                users = users(facade.call("search", json("q", ((GlobalSearchRequestEvent) evt).getSearchStr())));
            } finally {
                Bus.getInstance().post(new GlobalSearchResponseEvent(users));
            }
        } else if (evt instanceof GetUserInfoRequest) {
            getUser(((GetUserInfoRequest) evt).getUserId());
        } else if (evt instanceof CheckUserStatusInContactsRequest) {
            facade.call("checkStatus", json("userIds", new JSONArray(((CheckUserStatusInContactsRequest) evt).getUserIds())));
        } else if (evt instanceof ChatInfoRequest) {
            String chatId = ((ChatInfoRequest) evt).getChatId();
            // add returns false while the same key is under way, so a repeat is dropped rather
            // than queued. The prefixes c, u and h keep chat, user and history keys apart: chat 42
            // and user 42 give "c42" and "u42".
            if (inFlight.add("c" + chatId)) {
                try {
                    facade.call("chatInfo", json("chatId", chatId));
                } finally {
                    inFlight.remove("c" + chatId);
                }
            }
        } else if (evt instanceof GetHistoryRequest) {
            getHistory(((GetHistoryRequest) evt).getChatId());
        } else if (evt instanceof ChangeChatInfoRequest) {
            facade.call("chatEditForm", json("chatId", ((ChangeChatInfoRequest) evt).getChatId()));
        } else if (evt instanceof SetChatProfileRequest) {
            SetChatProfileRequest r = (SetChatProfileRequest) evt;
            JSONObject b = json("chatId", r.getChatId(), "name", r.getName(), "description", r.getDescription());
            // The icon is uploaded before setChat; if the upload fails, setChat is not called. A
            // result without "url" sends an empty photoUrl.
            if (r.getIcon() != null) {
                b.put("photoUrl", facade.upload(new ByteArrayInputStream(r.getIcon()), "chat." + r.getIconType(), "image/" + r.getIconType()).optString("url"));
            }
            facade.call("setChat", b);
        } else if (evt instanceof Add2ChatRequest) {
            Add2ChatRequest r = (Add2ChatRequest) evt;
            String chatId = null;
            try {
                // A missing chatId in the result gives null, which is also what a failed call
                // posts.
                chatId = facade.call("addToChat", json("chatId", r.getChatId(), "userIds", new JSONArray(r.getUserIds()))).optString("chatId", null);
            } finally {
                Bus.getInstance().post(new Add2ChatResponseEvent(chatId));
            }
        } else if (evt instanceof ChatCtRemoveRequest) {
            ChatCtRemoveRequest r = (ChatCtRemoveRequest) evt;
            facade.call("removeFromChat", json("chatId", r.getChatId(), "userIds", new JSONArray(r.getUserIds())));
        } else if (evt instanceof LeaveChatRequest) {
            facade.call("leaveChat", json("chatId", ((LeaveChatRequest) evt).getChatId()));
        } else if (evt instanceof EncryptGroupRequest) {
            EncryptGroupRequest r = (EncryptGroupRequest) evt;
            facade.call("chatKey", json("chatId", r.getChatId(), "enable", r.isEnable(), "keyPool", r.getKeyPool()));
        } else if (evt instanceof MsgSendRequest) {
            // Messages, shared locations and stickers all take the same send path.
            sendMsg(((MsgSendRequest) evt).getMsg());
        } else if (evt instanceof ShareLocationRequest) {
            sendMsg(((ShareLocationRequest) evt).getMsg());
        } else if (evt instanceof SendStickerRequest) {
            sendMsg(((SendStickerRequest) evt).getFm());
        } else if (evt instanceof FileUpload2ServerRequest) {
            uploadAndSend(((FileUpload2ServerRequest) evt).getMsg());
        } else if (evt instanceof SendVibroRequest) {
            SendVibroRequest r = (SendVibroRequest) evt;
            facade.call("vibro", json("chatId", r.getChatId(), "oper", r.isBegin() ? "begin" : "end"));
        } else if (evt instanceof UserTypingMsgRequest) {
            facade.call("typing", json("chatId", ((UserTypingMsgRequest) evt).getChat()));
        } else if (evt instanceof SetMsgReadRequest) {
            FMessage m = ((SetMsgReadRequest) evt).getMsg();
            // Read receipts are on unless the setting is turned off.
            if (pref.getBoolean("send_read_status", true)) {
                facade.call("read", json("chatId", m.getChatId(), "packetId", m.getServerId()));
            }
        } else if (evt instanceof SendFormRequest) {
            SendFormRequest r = (SendFormRequest) evt;
            facade.call("form", json("class", r.getClassName(), "chatId", r.getChatId(), "procId", r.getProcId(), "model", r.getModel()));
        } else if (evt instanceof ShopRequest) {
            facade.call("shop", json("chatId", ((ShopRequest) evt).getChatId()));
        } else if (evt instanceof SendQRRequest) {
            facade.call("qr", json("qr", ((SendQRRequest) evt).getQr()));
        } else if (evt instanceof CallCompanyRequest) {
            CallCompanyRequest r = (CallCompanyRequest) evt;
            facade.call("companyCard", json("chatId", r.getChatId(), "companyId", r.getUserId(), "searchText", r.getSearchString()));
        } else if (evt instanceof CompanyStatusSetRequest) {
            CompanyStatusSetRequest r = (CompanyStatusSetRequest) evt;
            facade.call("companyStatus", json("companyId", r.getCompanyId(), "online", r.isOnline()));
        } else if (evt instanceof DisableDevicesRequest) {
            facade.call("disableOtherDevices", new JSONObject());
        }
    }

    /**
     * Pairs of name and value; a null value leaves its name out.
     */
    private static JSONObject json(Object... kv) {
        // Names are cast to String. The loop steps by two, so json("chatId", c, "oper", "end")
        // gives two entries.
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                jo.put((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            App.track(e);
        }
        return jo;
    }

    /**
     * For events without getters: every field by its name.
     */
    private static JSONObject fields(Object o) throws Exception {
        JSONObject jo = new JSONObject();
        // Only fields declared on the event's own class are read; setAccessible lets private ones
        // be read too.
        for (Field f : o.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            jo.put(f.getName(), f.get(o));
        }
        return jo;
    }

    private ArrayList<ChatUser> users(JSONObject result) throws Exception {
        ArrayList<ChatUser> list = new ArrayList<>();
        // A result without "users" throws, which sends the callers' finally blocks an empty list.
        JSONArray arr = result.getJSONArray("users");
        for (int i = 0; i < arr.length(); i++) {
            list.add(new ChatUser(arr.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Merged with the stored user and saved; also answers whoever waits for a SetContactEvent.
     */
    private void getUser(String userId) throws Exception {
        // A null id is ignored, and a request for an id already under way is dropped.
        if (userId == null || !inFlight.add("u" + userId)) {
            return;
        }
        try {
            JSONObject jo = facade.call("getUser", json("userId", userId)).getJSONObject("user");
            // The answer is merged with the stored user, if one exists, before saving.
            ChatUser cu = new ChatUser(jo, db.findChatUserById(userId, false, 103));
            boolean updated = db.saveChatUser(cu);
            Bus.getInstance().post(new GetUserInfoResponse(cu));
            // The second argument is the negation of what saveChatUser returned.
            Bus.getInstance().post(new SetContactEvent(cu, !updated));
        } finally {
            inFlight.remove("u" + userId);
        }
    }

    /**
     * The answer is posted only when new messages were stored: the chat asks again on every load.
     */
    private void getHistory(String chatId) throws Exception {
        if (!inFlight.add("h" + chatId)) {
            return;
        }
        try {
            JSONArray ms = facade.call("history", json("chatId", chatId)).getJSONArray("messages");
            int stored = 0;
            for (int i = 0; i < ms.length(); i++) {
                JSONObject jo = ms.getJSONObject(i);
                // Messages already stored under the same packetId are skipped. If 20 come back and
                // 18 are known, 2 are stored and the event is posted; if all 20 are known, nothing
                // is posted.
                if (db.findFMessage(jo.optString("packetId"), chatId, true) == null) {
                    // Each new message is decrypted if possible before it is stored.
                    db.setFMessage(new MsgCryptFacade(this).tryDecrypt(jo.optJSONObject("model"), new FMessage(jo)));
                    stored++;
                }
            }
            if (stored > 0) {
                Bus.getInstance().post(new GetHistoryResponceEvent(chatId));
            }
        } finally {
            inFlight.remove("h" + chatId);
        }
    }

    /**
     * The waiting list hears back in every case; ct_synced is set once the answer is stored. An
     * address book entry whose number no user has is stored once as a user without an id.
     */
    private void syncContacts(boolean full) throws Exception {
        // Committed before the long work starts, so readers see the flag at once; the finally
        // block clears it.
        pref.edit().putBoolean("ct_syncing", true).commit();
        try {
            List<ChatUser> book = CtConnector.getPhoneBook(this);
            JSONArray phones = new JSONArray();
            for (ChatUser cu : book) {
                phones.put(cu.getPhone());
            }
            // Every address book number is sent in book order, including duplicates.
            JSONArray users = facade.call("syncContacts", json("full", full, "phones", phones)).getJSONArray("users");
            Set<String> known = new HashSet<>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject jo = users.getJSONObject(i);
                ChatUser cu = new ChatUser(jo, db.findChatUserById(jo.optString("userId"), false, 103));
                db.saveChatUser(cu);
                // Only digits are kept, so "+7 (901) 23-45" and "7901 2345" both become
                // "79012345". The book loop compares the same way.
                known.add(cu.getPhone().replaceAll("\\D", ""));
            }
            for (ChatUser cu : book) {
                // Skips numbers the server matched, and entries already stored under their local
                // id.
                if (!known.contains(cu.getPhone().replaceAll("\\D", "")) && db.findChatUserById(String.valueOf(cu.getLocalId()), false, 102) == null) {
                    db.saveChatUser(cu);
                }
            }
            // Set only when both loops finished without an exception.
            pref.edit().putBoolean("ct_synced", true).commit();
        } finally {
            pref.edit().putBoolean("ct_syncing", false).commit();
            Bus.getInstance().post(new SyncContactsResponseEvent());
        }
    }

    /**
     * A new photo is uploaded first; the profile is then asked for again, which refreshes the
     * screens from "url_photo".
     */
    private void setMySelf(SetMySelfRequest r) throws Exception {
        JSONObject b = json("name", r.getName(), "description", r.getDescription(), "msgKey", r.getMsgKey(), "payKey", r.getPayKey());
        // An empty photo array counts as no photo.
        if (r.getPhoto() != null && r.getPhoto().length > 0) {
            b.put("photoUrl", facade.upload(new ByteArrayInputStream(r.getPhoto()), "photo." + r.getPhotoType(), "image/" + r.getPhotoType()).optString("url"));
        }
        if (r.isPhotoRemoved()) {
            b.put("photoRemoved", true);
        }
        // A removed photo and a new photo can both be sent in one request.
        facade.call("setSelf", b);
        if (b.has("photoUrl")) {
            pref.edit().putString("url_photo", b.getString("photoUrl")).commit();
            facade.call("getSelf", new JSONObject());
        }
    }

    /**
     * Stored before sending; afterwards status 1 with the server's id and time, or 5 (failed).
     * The local id goes as the request id, so a retry cannot arrive twice.
     */
    private void sendMsg(FMessage m) {
        if (m.getStatus() == 5) {
            // A failed message is reset before it is stored again, so a retry no longer shows as
            // failed while it runs.
            m.setStatus(0);
        }
        // Stored before any network step, so the message appears even if sending fails.
        db.setFMessage(m);
        try {
            // The model is copied through its text, so the encrypted text goes only into the
            // outgoing copy.
            JSONObject model = new JSONObject(m.getModel().toString());
            // Only this form class has its text encrypted.
            if ("text.routerobot.sender".equals(m.getFormClass())) {
                model.put("text", new MsgCryptFacade(this).tryEncrypt(m));
                if (m.isEncrypted()) {
                    model.put("encrypted", true).put("pkey", m.getPkey());
                }
            }
            // m.getId() is the request id the facade sends as reqId.
            JSONObject r = facade.call("send", json("class", m.getFormClass(), "chatId", m.getChatId(), "model", model), m.getId());
            // A result missing packetId or created throws into the catch, which marks the message
            // as failed.
            db.setFMessageStatus(m.getId(), r.getString("packetId"), r.getLong("created"), 1);
            m.setServerId(r.getString("packetId"));
            m.setCreated(r.getLong("created"));
            m.setStatus(1);
        } catch (Exception e) {
            App.track("send", e);
            db.setFMessageStatus(m.getId(), null, 0, 5);
            m.setStatus(5);
        }
        // Posted after both outcomes, so the chat always redraws the message.
        Bus.getInstance().post(new MsgUpdatedEvent(m.getId(), m));
    }

    /**
     * model.url holds the local path until the upload replaces it with the server's address. A
     * failed upload is reported on the main thread, where the chat shows a toast.
     */
    private void uploadAndSend(FMessage m) throws Exception {
        JSONObject model = m.getModel();
        String path = model.optString("url");
        // A url starting with "http" skips the upload and the message is sent as it is.
        if (!path.startsWith("http")) {
            try {
                File f = new File(path);
                String type = URLConnection.guessContentTypeFromName(f.getName());
                // A name with no known extension is sent as a generic binary type.
                type = type == null ? "application/octet-stream" : type;
                JSONObject r = facade.upload(new FileInputStream(f), f.getName(), type);
                model.put("url", r.getString("url")).put("preview", r.optString("preview")).put("name", f.getName())
                        .put("type", type).put("length", f.length());
            } catch (Exception e) {
                App.track("upload", e);
                // Marked failed and redrawn here, on the worker; only the error event goes to the
                // main looper.
                db.setFMessageStatus(m.getId(), null, 0, 5);
                m.setStatus(5);
                Bus.getInstance().post(new MsgUpdatedEvent(m.getId(), m));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Bus.getInstance().post(new ErrorEvent("upload_failed"));
                    }
                });
                // The send is skipped after a failed upload.
                return;
            }
        }
        sendMsg(m);
    }

    /**
     * The newest last-known position of any enabled provider, kept as strings for the map; it is
     * sent to the server only while "track_location" is on.
     */
    private void updateLocation() throws Exception {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers.
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            // The fix with the latest time wins, whichever provider gave it.
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        // With no fix from any provider, nothing is saved, posted or sent.
        if (best != null) {
            // apply writes in the background; the map reads these as strings.
            pref.edit().putString("location_latitude", String.valueOf(best.getLatitude()))
                    .putString("location_longitude", String.valueOf(best.getLongitude())).apply();
            Bus.getInstance().post(new UpdateLocationResponse(best.getLatitude(), best.getLongitude()));
            if (pref.getBoolean("track_location", false)) {
                facade.call("location", json("lat", best.getLatitude(), "lon", best.getLongitude()));
            }
        }
    }
}
