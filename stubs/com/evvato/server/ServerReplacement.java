// Stand-in replacement of the messenger's backend server: plain JDK HTTP on loopback, state in memory.
package com.evvato.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The messenger server, replaced for this machine. Binds 127.0.0.1 only.
 * <p>Wire: {@code POST /api/<op>} with a JSON body {udid, token, reqId, ...} answers
 * {ok, error?, result, packets[]}; {@code poll} {ack, hold} answers the queued packets, held up to
 * 20 s while there are none (unless hold is false);
 * {@code check} answers result.has. {@code auth} step phone for a number signed in on a device that polled in the
 * last minute answers step confirm naming it (devName) and sends it isauth.authrobot.sender {procId}; its auth step
 * confirm sends the waiting device the otp step, as step ivr does two seconds after its answer (the voice call).
 * {@code POST /upload?name=&type=&udid=&token=} takes a raw body, {@code GET /files/<id>} serves it with Content-Length,
 * {@code GET /geocode?lat=&lng=&lang=}
 * answers {address} of the nearest place it keeps within about 50 km, else the coordinates;
 * {@code GET /chart?chl=&chs=<w>x<h>} draws the QR code of chl as a PNG. {@code version} answers needUpdate
 * for a version below {@link #minVersion}.
 * <p>Test API: {@code new ServerReplacement(0).start()}, {@link #port()}, {@link #stop()},
 * {@link #otp(String)}, and {@link #client(String udid)}, an in-process second device:
 * {@code register(phone, name)} returns the user id, {@code call(op, body)} returns result,
 * {@code sendText(chatId, text)} returns the packet id, {@code packets()} drains what reached it.
 */
public class ServerReplacement {

    static final long POLL_MS = 20000;

    /** The lowest app version the version check accepts. */
    public volatile String minVersion = "1.0";
    private final int wantedPort;
    private HttpServer http;
    private volatile boolean stopped;
    private final Random rnd = new Random();
    private long ids = 1000;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String[]> procs = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, JSONObject> answered = new HashMap<>();

    private static final Object[][] PLACES = {
            {"Khreshchatyk St, Kyiv", 50.4501, 30.5234},
            {"Trafalgar Square, London", 51.5080, -0.1281},
            {"Times Square, New York", 40.7580, -73.9855},
            {"Market St, San Francisco", 37.7749, -122.4194},
            {"Shibuya Crossing, Tokyo", 35.6595, 139.7005}};

    static class User {
        String id, phone = "", name = "", description = "", photo = "", msgKey = "", btcAddr = "";
        String sipLogin = "", sipPassword = "", storage = "";
        boolean company, online = true;
        final Map<String, JSONObject> book = new LinkedHashMap<>();
        final Set<String> operators = new HashSet<>();
    }

    static class Device {
        String udid, userId, token;
        final ArrayDeque<Object[]> queue = new ArrayDeque<>();
        long seq, handed, lastPoll;
    }

    static class Chat {
        String id, name = "", desc = "", photo = "";
        boolean p2p;
        final List<String> members = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        /** How many of the first messages each member cleared from his history. */
        final Map<String, Integer> cleared = new HashMap<>();
    }

    static class Msg {
        String id, from, cls;
        Chat chat;
        JSONObject model, view;
        long created;
        final Set<String> deliv = new HashSet<>(), read = new HashSet<>();
    }

    /**
     * Seeds the robot "sender", the one company (its card comes from Robots), a contact of every new user,
     * and the bitcoin bot whose chat holds the wallet's news.
     */
    public ServerReplacement(int port) {
        wantedPort = port;
        User u = new User();
        u.id = "sender";
        u.name = "Sender";
        u.company = true;
        users.put(u.id, u);
        User btc = new User();
        btc.id = "i69991017392";
        btc.name = "Bitcoin";
        users.put(btc.id, btc);
    }

    public ServerReplacement start() throws java.io.IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-replacement");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
    }

    /** The last 4-digit code sent to this phone, or null. */
    public synchronized String otp(String phone) {
        return otps.get(digits(phone));
    }

    /**
     * A company (made if new) whose conversations with clients the user serves as operator; the
     * operator sees each as the chat "<company>+<client>".
     */
    public synchronized void operator(String companyId, String name, String phone, String userId) {
        if (!users.containsKey(companyId)) {
            User c = new User();
            c.id = companyId;
            c.name = name;
            c.phone = digits(phone);
            c.company = true;
            users.put(companyId, c);
        }
        users.get(companyId).operators.add(userId);
    }

    public Client client(String udid) {
        return new Client(udid);
    }

    /** A device of the replacement's own, for tests: acts as a second user without HTTP. */
    public class Client {
        private final String udid;
        private String token = "";
        private final List<JSONObject> got = new ArrayList<>();

        Client(String udid) {
            this.udid = udid;
        }

        public String register(String phone, String name) throws JSONException {
            call("auth", new JSONObject().put("step", "phone").put("value", phone));
            String procId = got.get(got.size() - 1).optString("procId");
            call("auth", new JSONObject().put("step", "otp").put("value", otp(phone)).put("procId", procId));
            JSONObject ok = got.get(got.size() - 1).getJSONObject("model");
            token = ok.getString("token");
            call("setSelf", new JSONObject().put("name", name));
            got.clear();
            return ok.getString("userId");
        }

        public JSONObject call(String op, JSONObject body) throws JSONException {
            JSONObject r = handle(op, body.put("udid", udid).put("token", token));
            JSONArray p = r.optJSONArray("packets");
            for (int i = 0; p != null && i < p.length(); i++) got.add(p.getJSONObject(i));
            if (!r.optBoolean("ok")) throw new IllegalStateException(r.optString("error"));
            return r.optJSONObject("result");
        }

        public String sendText(String chatId, String text) throws JSONException {
            return call("send", new JSONObject().put("class", "text.routerobot.sender").put("chatId", chatId)
                    .put("model", new JSONObject().put("text", text))).getString("packetId");
        }

        public List<JSONObject> packets() throws JSONException {
            synchronized (ServerReplacement.this) {
                Device d = device(udid);
                JSONObject r = take(d, d.handed, 0);
                JSONArray p = r.getJSONArray("packets");
                for (int i = 0; i < p.length(); i++) got.add(p.getJSONObject(i));
            }
            List<JSONObject> out = new ArrayList<>(got);
            got.clear();
            return out;
        }
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        JSONObject out;
        try {
            if (path.startsWith("/api/")) {
                out = handle(path.substring(5), body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/upload")) {
                out = upload(q, body, "http://" + ex.getRequestHeaders().getFirst("Host"));
            } else if (path.startsWith("/files/") || path.equals("/chart")) {
                byte[] f;
                String type;
                synchronized (this) {
                    f = path.equals("/chart") ? qrPng(q.get("chl"), q.get("chs").split("x")) : files.get(path.substring(7));
                    type = path.equals("/chart") ? "image/png" : fileTypes.get(path.substring(7));
                }
                if (f == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", type);
                    ex.sendResponseHeaders(200, f.length);
                    ex.getResponseBody().write(f);
                }
                ex.close();
                return;
            } else if (path.equals("/geocode")) {
                out = new JSONObject().put("address", nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))));
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (Exception e) {
            out = null;
        }
        byte[] b = (out == null ? "{\"ok\":false,\"error\":\"bad_request\"}" : out.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] qrPng(String text, String[] size) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static String nearest(double lat, double lng) {
        Object[] best = {String.format(java.util.Locale.ROOT, "%.5f, %.5f", lat, lng)};
        double bd = 0.5 * 0.5;
        for (Object[] p : PLACES) {
            double d = Math.pow(lat - (Double) p[1], 2) + Math.pow(lng - (Double) p[2], 2);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return (String) best[0];
    }

    private synchronized JSONObject upload(Map<String, String> q, byte[] body, String base) throws JSONException {
        if (me(device(q.get("udid")), q.get("token")) == null) return new JSONObject().put("ok", false).put("error", "not_auth");
        String id = newId() + "-" + q.getOrDefault("name", "file").replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(id, body);
        fileTypes.put(id, q.getOrDefault("type", "application/octet-stream"));
        String url = base + "/files/" + id;
        return new JSONObject().put("ok", true).put("result", new JSONObject().put("url", url).put("preview", url))
                .put("packets", new JSONArray());
    }

    // ---- operations ----

    synchronized JSONObject handle(String op, JSONObject b) throws JSONException {
        Device d = device(b.optString("udid"));
        if ("poll".equals(op)) return take(d, b.optLong("ack"), b.optBoolean("hold", true) ? POLL_MS : 0);
        JSONObject ok = new JSONObject().put("ok", true);
        JSONObject res = new JSONObject();
        JSONArray pk = new JSONArray();
        ok.put("result", res).put("packets", pk);
        if ("check".equals(op)) {
            res.put("has", !d.queue.isEmpty() && (Long) d.queue.getLast()[0] > d.handed);
            return ok;
        }
        if ("auth".equals(op)) {
            auth(d, b, pk);
            return ok;
        }
        User me = me(d, b.optString("token"));
        if (me == null) return new JSONObject().put("ok", false).put("error", "not_auth");
        String key = d.udid + "/" + b.optString("reqId");
        String chatId = b.optString("chatId");
        switch (op) {
            case "logout":
                d.userId = null;
                break;
            case "disableOtherDevices":
                for (Device o : devices.values()) if (me.id.equals(o.userId) && o != d) o.userId = null;
                break;
            case "online": case "setLocale": case "userState": case "stat": case "callStat": case "location":
                break;
            case "version":
                res.put("needUpdate", ModuleDescriptor.Version.parse(b.optString("version")).compareTo(ModuleDescriptor.Version.parse(minVersion)) < 0);
                break;
            case "getSelf":
                JSONArray cs = new JSONArray();
                if (!me.phone.isEmpty()) cs.put(new JSONObject().put("type", "phone").put("value", "+" + me.phone));
                pk.put(pkt(".getSelfInfo.sender", null, new JSONObject().put("name", me.name).put("photo", me.photo)
                        .put("description", me.description).put("contacts", cs).put("companies", served(me)).put("isAuth", true)));
                break;
            case "setSelf":
                if (b.has("name")) me.name = b.getString("name");
                if (b.has("description")) me.description = b.getString("description");
                if (b.has("photoUrl")) me.photo = b.getString("photoUrl");
                if (b.optBoolean("photoRemoved")) me.photo = "";
                if (b.has("msgKey")) me.msgKey = b.getString("msgKey");
                if (b.has("payKey")) me.btcAddr = b.getString("payKey");
                res.put("photoUrl", me.photo);
                for (User o : users.values())
                    if (o != me && (o.book.containsKey(me.id) || shareChat(o, me)))
                        push(o.id, pkt(".updateCt.sender", null, new JSONObject().put("cts", new JSONArray().put(userJson(me, o)))), null, null);
                break;
            case "storageGet":
                res.put("data", me.storage);
                break;
            case "storageSet":
                me.storage = b.optString("data");
                break;
            case "syncContacts":
                JSONArray phones = b.optJSONArray("phones");
                for (int i = 0; phones != null && i < phones.length(); i++) {
                    User u = byPhone(phones.optString(i));
                    if (u != null && u != me && !me.book.containsKey(u.id)) me.book.put(u.id, new JSONObject());
                }
                JSONArray list = new JSONArray();
                for (String id : me.book.keySet()) list.put(userJson(users.get(id), me));
                res.put("users", list);
                pk.put(chatList(me));
                break;
            case "setContact":
                JSONArray cts = new JSONArray();
                JSONArray in = b.has("users") ? b.getJSONArray("users") : new JSONArray().put(b.getJSONObject("user"));
                for (int i = 0; i < in.length(); i++) cts.put(setContact(me, in.getJSONObject(i)));
                pk.put(pkt(".setCt.sender", null, new JSONObject().put("cts", cts)));
                break;
            case "removeContact":
                me.book.remove(b.optString("userId"));
                break;
            case "findByPhone":
                JSONArray found = new JSONArray();
                User f = byPhone(b.optString("phone"));
                if (f != null && f != me) found.put(userJson(f, me));
                res.put("users", found);
                break;
            case "search":
                JSONArray hits = new JSONArray();
                String s = b.optString("q").toLowerCase();
                for (User u : users.values())
                    if (u != me && (u.name.toLowerCase().contains(s) || (!u.phone.isEmpty() && u.phone.contains(digits(s)) && !digits(s).isEmpty())))
                        hits.put(userJson(u, me));
                res.put("users", hits);
                break;
            case "getUser":
                User gu = users.get(b.optString("userId"));
                if (gu == null) return fail("unknown_user");
                res.put("user", userJson(gu, me));
                break;
            case "checkStatus":
                JSONArray uids = b.optJSONArray("userIds");
                for (int i = 0; uids != null && i < uids.length(); i++) {
                    User u = users.get(uids.optString(i));
                    pk.put(pkt(".checkUserStatus.sender", null, new JSONObject().put("userId", uids.optString(i))
                            .put("status", u != null && online(u) ? "online" : "offline")));
                }
                break;
            case "chatInfo": {
                Chat c = chat(chatId, me, true);
                if (c == null) return fail("unknown_chat");
                pk.put(pkt("info.chatrobot.sender", null, dialog(c, me)));
                break;
            }
            case "history": {
                Chat c = chat(chatId, me, false);
                JSONArray ms = new JSONArray();
                if (c != null) for (Msg m : c.msgs.subList(Math.max(c.cleared.getOrDefault(me.id, 0), c.msgs.size() - 50), c.msgs.size()))
                    ms.put(msgPacket(m, me).put("status", status(m, me)));
                res.put("messages", ms);
                break;
            }
            case "clearHistory":
                for (Chat c : chats.values()) if (c.members.contains(me.id)) c.cleared.put(me.id, c.msgs.size());
                break;
            case "chatEditForm": {
                Chat c = chat(chatId, me, false);
                if (c == null) return fail("unknown_chat");
                JSONObject v = Robots.reply("sender", ".chatEdit.sender", new JSONObject().put("chatId", chatId)
                        .put("chatName", c.name).put("chatDesc", c.desc));
                if (v != null) pk.put(msgPacket(store(c, "sender", ".chatEdit.sender", new JSONObject(), v, false), me));
                break;
            }
            case "setChat": {
                Chat c = chat(chatId, me, false);
                if (c == null) return fail("unknown_chat");
                if (b.has("name")) c.name = b.getString("name");
                if (b.has("description")) c.desc = b.getString("description");
                if (b.has("photoUrl")) c.photo = b.getString("photoUrl");
                for (String m : c.members) push(m, pkt("info.chatrobot.sender", null, dialog(c, users.get(m))), null, null);
                break;
            }
            case "addToChat":
                return addToChat(me, chatId, b.optJSONArray("userIds"), ok, res);
            case "removeFromChat":
            case "leaveChat": {
                Chat c = chat(chatId, me, false);
                if (c == null || c.p2p) break;
                List<String> gone = new ArrayList<>();
                JSONArray rm = "leaveChat".equals(op) ? new JSONArray().put(me.id) : b.optJSONArray("userIds");
                for (int i = 0; rm != null && i < rm.length(); i++) {
                    String id = "me".equals(rm.optString(i)) ? me.id : rm.optString(i);
                    if (c.members.remove(id)) gone.add(id);
                }
                String cls = gone.size() == 1 && gone.get(0).equals(me.id) ? ".leaveChat.sender" : ".delChat.sender";
                Set<String> to = new LinkedHashSet<>(c.members);
                to.addAll(gone);
                for (String m : to) push(m, notice(cls, c, me, gone, users.get(m)), "leaveChat".equals(op) ? d.udid : null, null);
                break;
            }
            case "chatKey": {
                Chat c = chat(chatId, me, false);
                if (c == null) break;
                JSONObject pool = b.optJSONObject("keyPool");
                for (String m : c.members)
                    push(m, pkt(".keyChat.sender", chatIdFor(c, m), new JSONObject().put("senderKey", me.msgKey)
                            .put("encrKey", pool == null ? "" : pool.optString(m))), d.udid, null);
                break;
            }
            case "send":
                return send(me, d, b, ok, res, key);
            case "vibro": case "typing": {
                Chat c = chat(chatId, me, true);
                if (c == null) break;
                for (String m : c.members) {
                    if (m.equals(me.id)) continue;
                    JSONObject p = "typing".equals(op)
                            ? pkt("typing.routerobot.sender", chatIdFor(c, m), new JSONObject().put("from", me.id))
                            : pkt(".vibro.sender", chatIdFor(c, m), new JSONObject().put("oper", b.optString("oper")))
                            .put("from", me.id).put("packetId", newId());
                    push(m, p, null, null);
                }
                break;
            }
            case "read": {
                Chat c = chat(chatId, me, false);
                if (c == null) break;
                for (Msg m : c.msgs)
                    if (m.id.equals(b.optString("packetId")) && !m.from.equals(me.id) && m.read.add(me.id))
                        push(m.from, pkt(".read.sender", chatIdFor(c, m.from), new JSONObject().put("packetId", m.id)), null, null);
                break;
            }
            case "form":
            case "shop": {
                String other = chatId.startsWith("user+") ? chatId.substring(5) : chatId;
                String robot = users.containsKey(other) && users.get(other).company ? other : "sender";
                String cls = "shop".equals(op) ? ".shop.sender" : b.optString("class");
                JSONObject data = b.optJSONObject("model");
                Chat c = chat(chatId, me, false);
                if (".chatEdit.sender".equals(cls) && c != null && data != null) {
                    c.name = data.optString("chatName", c.name);
                    c.desc = data.optString("chatDesc", c.desc);
                    for (String m : c.members) push(m, pkt("info.chatrobot.sender", null, dialog(c, users.get(m))), null, null);
                } else if ("offer.addCtByUserId.sender".equals(cls) && data != null && "add".equals(data.optString("answer"))
                        && users.containsKey(other) && !other.equals(me.id)) {
                    me.book.put(other, new JSONObject());
                    pk.put(pkt(".setCt.sender", null, new JSONObject().put("cts", new JSONArray().put(userJson(users.get(other), me)))));
                }
                robotAnswer(me, d, robot, cls, Robots.reply(robot, cls, data), pk, false);
                break;
            }
            case "qr": {
                String code = b.optString("qr");
                User u = byPhone(code);
                if (u != null && u != me) {
                    pk.put(pkt(".setCt.sender", null, new JSONObject().put("cts", new JSONArray().put(userJson(u, me)))));
                    JSONObject v = Robots.reply("sender", "offer.addCtByUserId.sender", new JSONObject().put("userId", u.id)
                            .put("name", u.name).put("photo", u.photo));
                    Chat c = chat("user+" + u.id, me, true);
                    pk.put(msgPacket(store(c, "sender", "offer.addCtByUserId.sender", new JSONObject().put("forceOpen", true),
                            v != null ? v : new JSONObject().put("items", new JSONArray()), false), me));
                } else {
                    robotAnswer(me, d, "sender", ".qr.sender", Robots.reply("sender", code, null), pk, true);
                }
                break;
            }
            case "companyCard": {
                String cid = b.optString("companyId");
                JSONObject card = Robots.card(cid);
                if (card != null) pk.put(pkt("contact.contact." + cid, "user+" + cid, new JSONObject())
                        .put("from", cid).put("packetId", newId()).put("view", card));
                break;
            }
            case "companyStatus": {
                User c = users.get(b.optString("companyId"));
                if (c != null) c.online = b.optBoolean("online");
                pk.put(pkt(".oStatusInfo.sender", null, new JSONObject().put("list", new JSONArray().put(new JSONObject()
                        .put("companyId", b.optString("companyId")).put("status", b.optBoolean("online") ? "online" : "offline")))));
                break;
            }
            case "callStart":
            case "callAccepted":
            case "callStop":
                String to = b.optString("userId");
                if (!users.containsKey(to)) break;
                String state = "callStart".equals(op) ? "ring" : "callStop".equals(op) ? "close" : "run";
                push(to, callPkt(state, me, d.udid, "run".equals(state) ? false : null, b.optString("code")), null, null);
                if ("run".equals(state))
                    push(me.id, callPkt(state, users.get(to), b.optString("devId"), true, null), d.udid, null);
                break;
            case "getSipLogin":
                res.put("logins", new JSONArray().put(me.sipLogin));
                break;
            default:
                return fail("unknown_op");
        }
        return ok;
    }

    private JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("ok", false).put("error", error);
    }

    private void auth(Device d, JSONObject b, JSONArray pk) throws JSONException {
        String step = b.optString("step"), procId = b.optString("procId");
        JSONObject m = new JSONObject();
        String[] proc = procs.get(procId);
        if ("phone".equals(step)) {
            procId = UUID.randomUUID().toString();
            String code = String.format("%04d", rnd.nextInt(10000));
            procs.put(procId, new String[]{digits(b.optString("value")), code, d.udid});
            Device o = activeDevice(byPhone(b.optString("value")), d);
            if (o != null) {
                m.put("step", "confirm").put("devName", o.udid);
                enqueue(o, pkt("isauth.authrobot.sender", null, new JSONObject().put("procId", procId)), null);
            } else {
                otps.put(digits(b.optString("value")), code);
                m.put("step", "otp");
            }
        } else if ("confirm".equals(step) && proc != null && byPhone(proc[0]) != null && byPhone(proc[0]).id.equals(d.userId)) {
            otps.put(proc[0], proc[1]);
            enqueue(devices.get(proc[2]), pkt(".authNative.sender", null, new JSONObject().put("step", "otp")).put("procId", procId), null);
            return;
        } else if ("otp".equals(step) && proc != null && proc[1].equals(b.optString("value"))) {
            procs.remove(procId);
            User u = byPhone(proc[0]);
            if (u == null) {
                u = new User();
                u.id = "i" + proc[0];
                u.phone = proc[0];
                u.sipLogin = "s" + proc[0];
                u.sipPassword = Long.toHexString(rnd.nextLong());
                u.book.put("sender", new JSONObject());
                users.put(u.id, u);
            }
            d.userId = u.id;
            d.token = UUID.randomUUID().toString().replace("-", "");
            m.put("step", "success").put("userId", u.id).put("token", d.token).put("sipLogin", u.sipLogin).put("sipPassword", u.sipPassword);
        } else if ("otp".equals(step)) {
            m.put("step", "otp").put("error", "wrong_auth_code");
        } else if ("ivr".equals(step)) {
            m.put("step", "ivr");
            // The call, which tells the code sent, takes two seconds; then the otp step follows, as after an SMS.
            JSONObject otp = pkt(".authNative.sender", null, new JSONObject().put("step", "otp")).put("procId", procId);
            java.util.concurrent.CompletableFuture.delayedExecutor(2, java.util.concurrent.TimeUnit.SECONDS).execute(() -> {
                synchronized (this) {
                    enqueue(d, otp, null);
                }
            });
        } else {
            procs.remove(procId);
            m.put("step", "phone");
        }
        pk.put(pkt(".authNative.sender", null, m).put("procId", procId));
    }

    private JSONObject addToChat(User me, String chatId, JSONArray ids, JSONObject ok, JSONObject res) throws JSONException {
        Chat c = chat(chatId, me, false);
        List<String> added = new ArrayList<>();
        if (c == null || c.p2p) {
            Chat g = new Chat();
            g.id = "g" + newId();
            g.members.add(me.id);
            if (c != null) for (String m : c.members) if (!g.members.contains(m)) g.members.add(m);
            chats.put(g.id, g);
            c = g;
            added.addAll(c.members);
        }
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = "me".equals(ids.optString(i)) ? me.id : ids.optString(i);
            if (users.containsKey(id) && !c.members.contains(id)) {
                c.members.add(id);
                added.add(id);
            }
        }
        if (c.name.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String m : c.members) sb.append(sb.length() > 0 ? ", " : "").append(users.get(m).name);
            c.name = sb.toString();
        }
        for (String m : c.members) push(m, notice(".addChat.sender", c, me, added, users.get(m)), null, null);
        res.put("chatId", c.id);
        return ok;
    }

    /** A repeated reqId of the same device gets the first answer again; a chat's first message carries the sender's card, to its operators too. */
    private JSONObject send(User me, Device d, JSONObject b, JSONObject ok, JSONObject res, String key) throws JSONException {
        if (answered.containsKey(key)) return answered.get(key);
        Chat c = chat(b.optString("chatId"), me, true);
        if (c == null) return fail("unknown_chat");
        String cls = b.optString("class");
        Msg m = store(c, me.id, cls, b.optJSONObject("model") == null ? new JSONObject() : b.getJSONObject("model"), null, true);
        res.put("packetId", m.id).put("created", m.created);
        for (String uid : c.members) {
            User u = users.get(uid);
            if (u == me) {
                push(me.id, msgPacket(m, me), d.udid, null);
            } else if (u.company) {
                for (String op : u.operators) deliver(c, m, me, users.get(op), cls);
                robotAnswer(me, d, u.id, "form.chatrobot." + u.id, Robots.reply(u.id, m.model.optString("text", cls), null), null, false);
            } else {
                deliver(c, m, me, u, cls);
            }
        }
        if (b.has("reqId")) answered.put(key, ok);
        return ok;
    }

    /** The message to u; a chat's first message carries the sender's card. */
    private void deliver(Chat c, Msg m, User me, User u, String cls) throws JSONException {
        JSONObject p = msgPacket(m, u);
        boolean first = c.msgs.size() == 1;
        if (first && "text.routerobot.sender".equals(cls)) {
            p.getJSONObject("model").put("cts", new JSONArray().put(userJson(me, u)));
        } else if (first) {
            push(u.id, pkt(".setCt.sender", null, new JSONObject().put("cts", new JSONArray().put(userJson(me, u)))), null, null);
        }
        push(u.id, p, null, m);
    }

    /** The robot's form (or nothing) in the caller's p2p chat with it: in the answer when pk is given, else queued. */
    private void robotAnswer(User me, Device d, String robot, String cls, JSONObject view, JSONArray pk, boolean forceOpen) throws JSONException {
        if (view == null || !users.containsKey(robot)) return;
        Chat c = chat("user+" + robot, me, true);
        String fc = view.optString("class", cls);
        JSONObject model = forceOpen ? new JSONObject().put("forceOpen", true) : new JSONObject();
        Msg m = store(c, robot, fc, model, view, true);
        if (pk != null) {
            pk.put(msgPacket(m, me));
            push(me.id, msgPacket(m, me), d.udid, null);
        } else {
            push(me.id, msgPacket(m, me), null, null);
        }
    }

    private JSONObject callPkt(String state, User who, String devId, Boolean fromMe, String code) throws JSONException {
        JSONObject m = new JSONObject().put("state", state).put("userId", who.id).put("sipLogin", who.sipLogin)
                .put("devId", devId).put("code", code == null ? "" : code);
        if (fromMe != null) m.put("from_me", fromMe);
        return pkt(".callState.sender", null, m);
    }

    // ---- state helpers ----

    private Device device(String udid) {
        Device d = devices.get(udid);
        if (d == null) {
            d = new Device();
            d.udid = udid;
            devices.put(udid, d);
        }
        return d;
    }

    private User me(Device d, String token) {
        return d.userId != null && d.token.equals(token) ? users.get(d.userId) : null;
    }

    /** Another device signed in as u that polled within the last minute, or null. */
    private Device activeDevice(User u, Device d) {
        for (Device o : devices.values())
            if (u != null && u.id.equals(o.userId) && o != d && System.currentTimeMillis() - o.lastPoll < 60000) return o;
        return null;
    }

    private User byPhone(String phone) {
        String p = digits(phone);
        for (User u : users.values()) if (!p.isEmpty() && p.equals(u.phone)) return u;
        return null;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private String newId() {
        return String.valueOf(++ids);
    }

    private boolean online(User u) {
        return u.company ? u.online : activeDevice(u, null) != null;
    }

    private boolean shareChat(User a, User b) {
        for (Chat c : chats.values()) if (c.members.contains(a.id) && c.members.contains(b.id)) return true;
        return false;
    }

    /** p2p ids are "user+<other>" as the viewer sees them; the pair is stored once. */
    private Chat chat(String chatId, User viewer, boolean create) {
        if (chatId.startsWith("user+")) {
            String other = chatId.substring(5);
            for (Chat c : chats.values())
                if (c.p2p && c.members.contains(viewer.id) && c.members.contains(other) && !other.equals(viewer.id)) return c;
            if (!create || !users.containsKey(other) || other.equals(viewer.id)) return null;
            Chat c = new Chat();
            c.id = "p" + newId();
            c.p2p = true;
            c.members.add(viewer.id);
            c.members.add(other);
            chats.put(c.id, c);
            return c;
        }
        int plus = chatId.indexOf('+');
        if (plus > 0 && users.containsKey(chatId.substring(0, plus)) && users.get(chatId.substring(0, plus)).operators.contains(viewer.id)) {
            for (Chat c : chats.values())
                if (c.p2p && c.members.contains(chatId.substring(0, plus)) && c.members.contains(chatId.substring(plus + 1))) return c;
            return null;
        }
        Chat c = chats.get(chatId);
        return c != null && !c.p2p && c.members.contains(viewer.id) ? c : null;
    }

    /** The company ids whose conversations the user serves. */
    private JSONArray served(User op) {
        JSONArray a = new JSONArray();
        for (User u : users.values()) if (u.operators.contains(op.id)) a.put(u.id);
        return a;
    }

    private String chatIdFor(Chat c, String viewerId) {
        if (!c.p2p) return c.id;
        if (!c.members.contains(viewerId)) {
            String co = users.get(c.members.get(0)).company ? c.members.get(0) : c.members.get(1);
            return co + "+" + c.members.get(co.equals(c.members.get(0)) ? 1 : 0);
        }
        return "user+" + (c.members.get(0).equals(viewerId) ? c.members.get(1) : c.members.get(0));
    }

    /** keep false: a form for the caller alone, not part of the chat's history. */
    private Msg store(Chat c, String from, String cls, JSONObject model, JSONObject view, boolean keep) {
        Msg m = new Msg();
        m.id = newId();
        m.chat = c;
        m.from = from;
        m.cls = cls;
        m.model = model;
        m.view = view;
        m.created = System.currentTimeMillis();
        if (keep) c.msgs.add(m);
        return m;
    }

    private JSONObject setContact(User me, JSONObject in) throws JSONException {
        String uid = in.optString("userId");
        JSONArray items = in.optJSONArray("contactItemList");
        String phone = "";
        for (int i = 0; items != null && i < items.length(); i++)
            if ("phone".equals(items.getJSONObject(i).optString("type"))) phone = items.getJSONObject(i).optString("valueRaw");
        User u = users.get(uid);
        if (u == null) u = byPhone(phone);
        if (u == null || u == me) {
            JSONArray cs = new JSONArray().put(new JSONObject().put("type", "phone").put("value", "+" + digits(phone)));
            return new JSONObject().put("userId", "").put("name", in.optString("name")).put("contacts", cs)
                    .put("contactItemList", cs).put("isOwn", true).put("clientRef", in.opt("clientRef"))
                    .put("isFavorite", in.optBoolean("isFavorite")).put("isBlocked", in.optBoolean("isBlocked"));
        }
        JSONObject e = new JSONObject().put("isFavorite", in.optBoolean("isFavorite")).put("isBlocked", in.optBoolean("isBlocked"));
        if (!in.optString("name").isEmpty()) e.put("name", in.optString("name"));
        if (!digits(phone).isEmpty()) e.put("phone", digits(phone));
        me.book.put(u.id, e);
        return userJson(u, me);
    }

    // ---- JSON as a viewer sees it ----

    private JSONObject userJson(User u, User viewer) throws JSONException {
        JSONObject e = viewer.book.get(u.id);
        JSONObject j = new JSONObject().put("userId", u.id).put("name", e != null && e.has("name") ? e.getString("name") : u.name)
                .put("photo", u.photo).put("description", u.description).put("msgKey", u.msgKey).put("btcAddr", u.btcAddr)
                .put("isCompany", u.company).put("isOwn", e != null)
                .put("isFavorite", e != null && e.optBoolean("isFavorite")).put("isBlocked", e != null && e.optBoolean("isBlocked"));
        String ph = e != null && e.has("phone") ? e.getString("phone") : u.phone;
        if (!ph.isEmpty()) {
            JSONArray cs = new JSONArray().put(new JSONObject().put("type", "phone").put("value", "+" + ph));
            j.put("contacts", cs).put("contactItemList", cs);
        }
        JSONObject bar = Robots.bar(u.id);
        if (bar != null) j.put("bar", bar.toString());
        j.put("actions", Robots.actions(u.id));
        return j;
    }

    private JSONObject dialog(Chat c, User viewer) throws JSONException {
        if (!c.members.contains(viewer.id)) {
            String id = chatIdFor(c, viewer.id), co = id.substring(0, id.indexOf('+'));
            return last(c, viewer, new JSONObject().put("chatId", id).put("chatName", users.get(co).name).put("p2p", true).put("type", "oper")
                    .put("companyId", co).put("members", new JSONArray().put(new JSONObject().put("userId", id.substring(co.length() + 1)).put("role", "user"))));
        }
        JSONArray ms = new JSONArray();
        for (String m : c.members) if (!m.equals(viewer.id)) ms.put(new JSONObject().put("userId", m).put("role", "user"));
        String name = c.p2p ? users.get(chatIdFor(c, viewer.id).substring(5)).name : c.name;
        JSONObject j = new JSONObject().put("chatId", chatIdFor(c, viewer.id)).put("chatName", name).put("chatDesc", c.desc)
                .put("chatPhoto", c.p2p ? users.get(chatIdFor(c, viewer.id).substring(5)).photo : c.photo)
                .put("p2p", c.p2p).put("members", ms);
        return last(c, viewer, j);
    }

    private JSONObject last(Chat c, User viewer, JSONObject j) throws JSONException {
        if (c.msgs.size() > c.cleared.getOrDefault(viewer.id, 0)) {
            Msg last = c.msgs.get(c.msgs.size() - 1);
            j.put("last_time", String.valueOf(last.created)).put("last_mess", msgPacket(last, viewer));
        }
        return j;
    }

    private JSONObject chatList(User me) throws JSONException {
        JSONArray l = new JSONArray();
        for (Chat c : chats.values())
            if (c.members.contains(me.id) || c.p2p && (users.get(c.members.get(0)).operators.contains(me.id) || users.get(c.members.get(1)).operators.contains(me.id)))
                l.put(dialog(c, me));
        return pkt(".chatSetNotification.sender", null, new JSONObject().put("chatList", l));
    }

    private static JSONObject pkt(String cls, String chatId, JSONObject model) throws JSONException {
        JSONObject p = new JSONObject().put("class", cls).put("model", model).put("created", System.currentTimeMillis());
        if (chatId != null) p.put("chatId", chatId);
        return p;
    }

    private JSONObject msgPacket(Msg m, User viewer) throws JSONException {
        JSONObject p = pkt(m.cls, chatIdFor(m.chat, viewer.id), new JSONObject(m.model.toString()))
                .put("packetId", m.id).put("linkId", m.id).put("created", m.created)
                .put("from", m.from.equals(viewer.id) ? "me" : m.from);
        if (m.view != null) p.put("view", m.view);
        return p;
    }

    private static String status(Msg m, User viewer) {
        if (!m.from.equals(viewer.id)) return m.read.contains(viewer.id) ? "read" : "deliv";
        return !m.read.isEmpty() ? "read" : !m.deliv.isEmpty() ? "deliv" : "sent";
    }

    private JSONObject notice(String cls, Chat c, User actor, List<String> who, User viewer) throws JSONException {
        JSONArray us = new JSONArray(), info = new JSONArray();
        for (String id : who)
            us.put(new JSONObject().put("userId", id.equals(viewer.id) ? "me" : id).put("name", users.get(id).name).put("role", "user"));
        for (String id : c.members) if (!id.equals(viewer.id)) info.put(userJson(users.get(id), viewer));
        JSONObject model = new JSONObject().put("users", us).put("contactsInfo", info)
                .put("actionUser", new JSONObject().put("userId", actor.id.equals(viewer.id) ? "me" : actor.id));
        if (cls.equals(".addChat.sender")) model.put("chatInfo", dialog(c, viewer));
        String id = newId();
        return pkt(cls, c.id, model).put("packetId", id).put("linkId", id);
    }

    // ---- delivery ----

    /** To every device of the user except the one named; wakes waiting polls. */
    private void push(String userId, JSONObject p, String exceptUdid, Msg m) throws JSONException {
        for (Device d : devices.values()) if (userId.equals(d.userId) && !d.udid.equals(exceptUdid)) enqueue(d, p, m);
    }

    private void enqueue(Device d, JSONObject p, Msg m) {
        d.queue.add(new Object[]{++d.seq, p, m});
        notifyAll();
    }

    private void drop(Device d, long ack) {
        for (Iterator<Object[]> it = d.queue.iterator(); it.hasNext(); ) if ((Long) it.next()[0] <= ack) it.remove();
    }

    /**
     * Drops what was handed over up to ack, waits up to wait ms for a packet, answers all queued;
     * a message's first hand-over to a user sends its delivery receipt.
     */
    private JSONObject take(Device d, long ack, long wait) throws JSONException {
        long seq = Math.min(ack, d.handed);
        drop(d, seq);
        long end = System.currentTimeMillis() + wait;
        d.lastPoll = System.currentTimeMillis();
        while (d.queue.isEmpty() && !stopped && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        d.lastPoll = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (Object[] it : new ArrayList<>(d.queue)) {
            out.put(it[1]);
            seq = (Long) it[0];
            Msg m = (Msg) it[2];
            if (m != null && d.userId != null && m.deliv.add(d.userId))
                push(m.from, pkt(".deliv.sender", chatIdFor(m.chat, m.from), new JSONObject().put("packetId", m.id)), null, null);
        }
        d.handed = seq;
        return new JSONObject().put("ok", true).put("result", new JSONObject().put("seq", seq)).put("packets", out);
    }
}
