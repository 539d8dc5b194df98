// Part of the stand-in replacement of the messenger's backend: the robot's and company's answers.
package com.evvato.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forms in the client's format (FMLRenderer's javadoc) and bars (SendBarRenderer's). Only the
 * robot "sender" answers. reply: text is the form class asked for or answered (".sendMoney.sender",
 * ".payMobile.sender", ".wallet.sender", ".shop.sender", ".chatEdit.sender" with {chatId, chatName,
 * chatDesc}, "offer.addCtByUserId.sender" with {userId, name, photo}, "contact.contact.sender"), formData
 * the data sent back, null when the form is asked for; any other text gets the service menu, whose
 * "class" key names the class to store it under. Null answers: the submitted chat edit (the caller
 * applies chatName/chatDesc) and the accepted offer ({answer:"add"}: the caller adds the contact).
 */
public class Robots {

    public static JSONObject reply(String robotId, String text, JSONObject formData) {
        if (!"sender".equals(robotId)) {
            return null;
        }
        try {
            JSONObject d = formData != null ? formData : new JSONObject();
            if (".menu.sender".equals(text)) {
                String s = d.optString("service");
                JSONObject v = reply(robotId, s, null);
                return v != null && !v.has("class") ? v.put("class", s) : v;
            } else if (".sendMoney.sender".equals(text)) {
                return d.has("paid") ? form(text(d.getString("paid").isEmpty() ? "Payment failed" : "Payment sent, change " + d.getString("paid")))
                        : form(text("Send money in bitcoin"), input("amount", "Amount, BTC"), input("to", "Bitcoin address"),
                        action("Choose a contact", "contact", new JSONObject().put("flag", "btc").put("field", "to")),
                        action("Scan a QR code", "qr", new JSONObject().put("field", "to")),
                        action("Pay", "pay", null));
            } else if (".payMobile.sender".equals(text)) {
                return d.has("track") ? form(text("Top-up of " + d.optString("amount") + " to " + d.optString("phone") + " accepted"))
                        : form(text("Top up a mobile phone"), input("phone", "Phone number"), input("amount", "Amount"),
                        action("Pay by card", "card", null));
            } else if (".wallet.sender".equals(text) || text.startsWith("contact.contact.")) {
                return wallet(d.length() > 0 ? result(d) : "Wallet");
            } else if (".shop.sender".equals(text)) {
                return d.has("item") ? form(text("Order accepted: " + d.getString("item") + ", " + d.optString("address")))
                        : form(text("Shop"), new JSONObject().put("type", "choice").put("name", "item")
                                .put("options", new JSONArray().put("Coffee").put("Tea").put("Cake")),
                        input("address", "Delivery address"), send("Order", null));
            } else if (".chatEdit.sender".equals(text)) {
                return d.has("chatId") ? form(text("Chat"), input("chatName", "Name").put("value", d.optString("chatName")),
                        input("chatDesc", "Description").put("value", d.optString("chatDesc")), send("Save", null)) : null;
            } else if ("offer.addCtByUserId.sender".equals(text)) {
                JSONObject t = text(d.optString("name") + " uses the messenger. Add to contacts?");
                return !d.has("userId") ? null : d.optString("photo").startsWith("http")
                        ? form(item("image").put("src", d.getString("photo")), t, send("Add", "add")) : form(t, send("Add", "add"));
            }
            JSONObject menu = form(text("Choose a service"), service("Send money", ".sendMoney.sender"),
                    service("Top up a phone", ".payMobile.sender"), service("Wallet", ".wallet.sender"), service("Shop", ".shop.sender"));
            return menu.put("class", ".menu.sender");
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject bar(String userId) {
        try {
            JSONArray items = new JSONArray().put(item("input")).put(item("send"));
            if ("sender".equals(userId)) {
                items.put(item("qr")).put(item("button").put("id", "menu").put("text", "Services")
                        .put("actions", new JSONArray().put(new JSONObject().put("oper", "send").put("params", new JSONObject().put("text", "menu")))));
            } else {
                items.put(item("attach")).put(item("sticker").put("stickers", new JSONArray().put("smile").put("heart")))
                        .put(item("vibro")).put(item("location")).put(item("qr"));
            }
            return new JSONObject().put("items", items);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The quick actions a company's contact row offers. */
    public static JSONArray actions(String companyId) {
        try {
            return "sender".equals(companyId) ? new JSONArray().put(new JSONObject().put("oper", "qr").put("name", "Scan a QR code")) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject card(String companyId) {
        try {
            return "sender".equals(companyId) ? wallet("Sender: payments in bitcoin") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject wallet(String title) throws JSONException {
        return form(text(title), action("Transactions", "transactions", null), action("Notarized files", "notarizations", null),
                action("Notarize a file", "notarize", null), input("code", "Text to sign"), action("Sign", "sign", null));
    }

    private static String result(JSONObject d) {
        if (d.has("sign")) {
            return d.optString("sign").isEmpty() ? "Signing failed" : "Signature " + d.optString("sign") + " by " + d.optString("address");
        }
        return d.optString("tx").isEmpty() ? "Notarization failed" : d.optString("file") + " notarized in " + d.optString("tx");
    }

    private static JSONObject form(JSONObject... items) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject i : items) {
            a.put(i);
        }
        return new JSONObject().put("items", a);
    }

    private static JSONObject item(String type) throws JSONException {
        return new JSONObject().put("type", type);
    }

    private static JSONObject text(String text) throws JSONException {
        return item("text").put("text", text);
    }

    private static JSONObject input(String name, String hint) throws JSONException {
        return item("input").put("name", name).put("hint", hint);
    }

    private static JSONObject send(String text, String answer) throws JSONException {
        JSONObject b = item("button").put("text", text).put("send", true);
        return answer != null ? b.put("name", "answer").put("value", answer) : b;
    }

    private static JSONObject service(String text, String cls) throws JSONException {
        return send(text, null).put("name", "service").put("value", cls);
    }

    private static JSONObject action(String text, String oper, JSONObject params) throws JSONException {
        JSONObject b = item("button").put("text", text).put("action", oper);
        return params != null ? b.put("params", params) : b;
    }
}
