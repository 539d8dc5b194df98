/*
 * Holds one chat message: its local and server ids, sender, creation time, JSON model and view,
 * form class and a numeric delivery status. A message is built empty and then filled through
 * setters, or from stored fields, or from a server JSON packet that maps status words to codes and
 * lifts state, sender name, photo, pkey and the encrypted flag out of the model. getStringMessage
 * turns the form class into a one-line preview label. sort orders lists by creation time. equals
 * and hashCode compare the same fields, leaving out state, pkey, fromPhoto and encrypted.
 */
package mobi.evvato.voice.model;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import mobi.evvato.voice.App;
import mobi.evvato.voice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMessage {

    /**
     * id is never read from JSON; the JSON constructor only fills serverId, from "packetId". The
     * two factory methods set id from the current time in milliseconds.
     */
    private String id, serverId;

    /**
     * -1 means no creation time. getCreated reports it as 0, but sort and equals use the raw
     * value.
     */
    private long created = -1;

    private String from, fromName;
    private JSONObject model;
    private String formClass;
    private String chatId;
    private String linkId;
    private String pkey;
    private JSONObject view;
    private String procId;
    /**
     * Codes written by the JSON constructor: 0 new, 1 sent, 2 delivered, 4 read. No path here
     * produces 3.
     */
    private int status;
    private String viewType;
    /**
     * A model state of "invisible" forces status 4 in the JSON constructor.
     */
    private String state = "active";
    private boolean encrypted = false;
    private String fromPhoto;

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    /**
     * An empty message counts as sent by the own user until setFrom changes it.
     */
    public FMessage() {
        from = ChatUser.USER_ID_MY;
    }

    /**
     * Takes the view as a JSON string. A null string keeps the view null, and text that fails to
     * parse gives an empty object instead of an exception. The model is stored exactly as passed.
     */
    public FMessage(String id, String serverId, long created, String from,
                    String fromName, String fromPhoto, JSONObject model,
                    String chatId, String formClass,
                    String view, String linkId, String procId,
                    String pkey, int status, String viewType, boolean encrypted) {
        this.id = id;
        this.serverId = serverId;
        this.created = created;
        this.from = from;
        this.fromName = fromName;
        this.model = model;
        this.chatId = chatId;
        this.formClass = formClass;
        this.fromPhoto = fromPhoto;
        try {
            this.view = (view == null) ? null : new JSONObject(view);
        } catch (JSONException e) {
            this.view = new JSONObject();
        }
        this.linkId = linkId;
        this.procId = procId;
        this.pkey = pkey;
        this.status = status;
        this.viewType = viewType;
        this.encrypted = encrypted;
    }

    public FMessage(JSONObject jo) {
        serverId = jo.optString("packetId");
        chatId = jo.optString("chatId");
        // An explicit "class" wins. Otherwise the form class is assembled as
        // formId.robotId.companyId, and optString turns each missing part into "". For example
        // {"robotId":"sticker","companyId":"sender"} gives ".sticker.sender", which
        // getStringMessage shows as a sticker.
        if (jo.has("class")) {
            formClass = jo.optString("class");
        } else {
            formClass =
                    ((jo.has("formId")) ? jo.optString("formId") : "") + "." + jo.optString("robotId") + "." + jo.optString("companyId");
        }
        try {
            // getJSONObject throws when "view" is missing or is not an object, so both cases end
            // with an empty view.
            view = jo.getJSONObject("view");
        } catch (JSONException e) {
            view = new JSONObject();
        }
        linkId = jo.optString("linkId");
        procId = jo.optString("procId");

        // Without "created" the field keeps -1.
        if (jo.has("created")) {
            created = jo.optLong("created");
        }

        if (jo.has("status")) {
            // The status word is matched without regard to case. An unknown word is treated like a
            // missing one: 1 if "from" is the own user id, else 2. For example "pending" from the
            // own user gives 1.
            String stat = jo.optString("status");
            if ("new".equalsIgnoreCase(stat)) {
                status = 0;
            } else if ("sent".equalsIgnoreCase(stat)) {
                status = 1;
            } else if ("deliv".equalsIgnoreCase(stat)) {
                status = 2;
            } else if ("read".equalsIgnoreCase(stat)) {
                status = 4;
            } else {
                status = (ChatUser.USER_ID_MY.equalsIgnoreCase(jo.optString("from"))) ? 1 : 2;
            }
        } else {
            status = (ChatUser.USER_ID_MY.equalsIgnoreCase(jo.optString("from"))) ? 1 : 2;
        }

        // optString yields "" rather than null when the key is absent, so viewType, linkId,
        // procId, chatId and from are never null after this constructor.
        viewType = jo.optString("viewType");

        from = jo.optString("from");

        // A model that is JSON null or not an object counts as missing.
        if (jo.optJSONObject("model") != null) {
            model = jo.optJSONObject("model");
        } else {
            model = new JSONObject();
        }
        if (model.has("state")) {
            state = model.optString("state");
        }
        if (model.has("fromName")) {
            fromName = model.optString("fromName");
        }
        if (model.has("fromPhoto")) {
            fromPhoto = model.optString("fromPhoto");
        }
        // The flag is read only for text.routerobot.sender messages and accepts either boolean
        // true or the number 1. For example "encrypted":1 makes optBoolean false, but optInt
        // returns 1, so the message is encrypted.
        if (model.has("encrypted") && "text.routerobot.sender".equalsIgnoreCase(formClass)) {
            if (model.optBoolean("encrypted")) {
                encrypted = true;
            } else {
                encrypted = (1 == model.optInt("encrypted"));
            }
        }
        if (model.has("pkey")) {
            pkey = model.optString("pkey");
        }
        // Runs after the model is read, so "invisible" overrides whatever status the packet
        // carried.
        if (state.equals("invisible")) {
            status = 4;
        }
    }

    public void setId(String id) {
        this.id = id;
    }


    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    public void setFormClass(String formClass) {
        this.formClass = formClass;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getChatId() {
        return chatId;
    }

    public String getId() {
        return id;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Clamps the -1 unset value, and any other non-positive time, to 0.
     */
    public long getCreated() {
        return (created > 0) ? created : 0;
    }


    public String getProcId() {
        return procId;
    }

    /**
     * Formats the raw creation time as a 24-hour HH:mm in the device's default time zone, for
     * example 14:05.
     */
    public String getCreatedNormalize() {
        Calendar date = GregorianCalendar.getInstance();
        date.setTimeInMillis(created);

        return String
                .format("%02d:%02d", date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public void setView(JSONObject jo) {
        view = jo;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        // Never returns null, so callers can show the name directly.
        return fromName == null ? "" : fromName;
    }

    public int getStatus() {
        return status;
    }


    public JSONObject getModel() {
        return model;
    }

    public String getFormClass() {
        return formClass;
    }

    public JSONObject getView() {
        return view;
    }

    public String getViewType() {
        return viewType;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * Two messages match only when creation time, status and every id, text and JSON field below
     * agree. state, pkey, fromPhoto and encrypted are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FMessage fMessage = (FMessage) o;

        if (created != fMessage.created)
            return false;
        if (status != fMessage.status)
            return false;
        if (chatId != null ? !chatId.equals(fMessage.chatId) : fMessage.chatId != null)
            return false;
        if (formClass != null ? !formClass.equals(fMessage.formClass)
                : fMessage.formClass != null)
            return false;
        if (from != null ? !from.equals(fMessage.from) : fMessage.from != null)
            return false;
        if (fromName != null ? !fromName.equals(fMessage.fromName) : fMessage.fromName != null)
            return false;
        if (id != null ? !id.equals(fMessage.id) : fMessage.id != null)
            return false;
        if (linkId != null ? !linkId.equals(fMessage.linkId) : fMessage.linkId != null)
            return false;
        if (model != null ? !model.equals(fMessage.model) : fMessage.model != null)
            return false;
        if (procId != null ? !procId.equals(fMessage.procId) : fMessage.procId != null)
            return false;
        if (serverId != null ? !serverId.equals(fMessage.serverId) : fMessage.serverId != null)
            return false;
        if (view != null ? !view.equals(fMessage.view) : fMessage.view != null)
            return false;
        if (viewType != null ? !viewType.equals(fMessage.viewType) : fMessage.viewType != null)
            return false;

        return true;
    }

    /**
     * Sorts in place in ascending creation time, so the oldest message comes first. A null list is
     * ignored. Because the raw field is compared, an unset -1 sorts ahead of every real time.
     */
    public static void sort(List<FMessage> data) {
        if (data != null) {
            try {
                Collections.sort(data, new Comparator<FMessage>() {

                    @Override
                    public int compare(FMessage lhs, FMessage rhs) {
                        // For example, lhs created 100 and rhs created 200 returns -1, which keeps
                        // lhs before rhs.
                        return rhs.created > lhs.created ? -1 : (rhs.created < lhs.created) ? 1 : 0;
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses exactly the fields that equals compares, so equal messages always hash alike. The long
     * time is folded into an int by XOR-ing its high and low halves.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (serverId != null ? serverId.hashCode() : 0);
        result = 31 * result + (int) (created ^ (created >>> 32));
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (fromName != null ? fromName.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (formClass != null ? formClass.hashCode() : 0);
        result = 31 * result + (chatId != null ? chatId.hashCode() : 0);
        result = 31 * result + (view != null ? view.hashCode() : 0);
        result = 31 * result + (linkId != null ? linkId.hashCode() : 0);
        result = 31 * result + (procId != null ? procId.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (viewType != null ? viewType.hashCode() : 0);
        return result;
    }

    /**
     * An encrypted message shows a fixed localized label instead of its text.
     */
    public String getStringMessageLabel() {
        return isEncrypted() ? App.getInstance().getString(R.string.encripted_string_label) : getStringMessage();
    }

    /**
     * Picks a preview by matching the form class without regard to case. Text messages show the
     * model's "text", or "" if it is absent. Media, sticker and location messages show fixed
     * localized labels. Any other class shows the model's "title", or a localized unknown label.
     */
    public String getStringMessage() {
        String label;
        if ("text.routerobot.sender".equalsIgnoreCase(formClass)) {
            label = (this.model != null && this.model.has("text")) ? this.model.optString("text")
                    : "";
        } else if ("image.routerobot.sender".equalsIgnoreCase(formClass)) {
            label = App.getInstance().getResources().getString(R.string.fmessage_image);
        } else if ("audio.routerobot.sender".equalsIgnoreCase(formClass)) {
            label = App.getInstance().getResources().getString(R.string.fmessage_audio);
        } else if (".videoMsg.sender".equalsIgnoreCase(formClass)) {
            label = App.getInstance().getResources().getString(R.string.fmessage_video_msg);
        } else if ("file.routerobot.sender".equalsIgnoreCase(formClass)) {
            label = App.getInstance().getResources().getString(R.string.fmessage_file);
        } else if (".sticker.sender".equalsIgnoreCase(formClass)) {
            // A sticker whose model id is "_vibro" gets its own label.
            if ("_vibro".equalsIgnoreCase(model.optString("id")))
                label = App.getInstance().getResources().getString(R.string.fmessage_vibro_sticker);
            else label = App.getInstance().getResources().getString(R.string.fmessage_sticker);
        } else if ("kickass.alert.sender".equalsIgnoreCase(formClass)) {
            label = "Hey!";
        } else if (".shareMyLocation.sender".equalsIgnoreCase(formClass)) {
            label = App.getInstance().getResources().getString(R.string.fmessage_my_position);
        } else {
            label = (this.model != null && this.model.has("title")) ? this.model.optString("title")
                    : App.getInstance().getResources().getString(R.string.fmessage_unknown);
        }
        return label;
    }

    @Override
    public String toString() {
        // Also reports isHeader, which is computed from the model at call time.
        return "FMessage{" +
                "id='" + id + '\'' +
                ", serverId='" + serverId + '\'' +
                ", created=" + created +
                ", from='" + from + '\'' +
                ", fromName='" + fromName + '\'' +
                ", model=" + model +
                ", formClass='" + formClass + '\'' +
                ", chatId='" + chatId + '\'' +
                ", view='" + view + '\'' +
                ", linkId='" + linkId + '\'' +
                ", procId='" + procId + '\'' +
                ", status=" + status +
                ", viewType='" + viewType + '\'' +
                ", isChatHeader='" + isHeader() + '\'' +
                ", encrypted='" + encrypted + '\'' +
                '}';
    }

    /**
     * Builds a fresh instance, so state, pkey and fromPhoto take their defaults instead of being
     * copied. The model and view are deep-copied by a JSON round trip. If the model is null or
     * fails to parse, the copy's model stays null.
     */
    @Override
    public FMessage clone() throws CloneNotSupportedException {
        FMessage m = new FMessage();
        m.id = id;
        m.serverId = serverId;
        m.created = created;
        m.from = from;
        m.fromName = fromName;
        try {
            m.model = (model == null) ? null : new JSONObject(model.toString());
        } catch (JSONException e) {
            App.track(e);
        }
        m.chatId = chatId;
        m.formClass = formClass;
        try {
            m.view = (view == null) ? null : new JSONObject(view.toString());
        } catch (JSONException e) {
            // Unlike a failed model copy, which stays null, a view that fails to copy becomes an
            // empty object.
            m.view = new JSONObject();
        }
        m.linkId = linkId;
        m.procId = procId;
        m.status = status;
        m.encrypted = encrypted;
        m.viewType = viewType;
        return m;
    }

    /**
     * Makes an outgoing sticker stamped with the current time. Status 0 marks it new, the model
     * holds only {"id": tag}, and the ".sticker.sender" class makes getStringMessage show the
     * sticker label. The default constructor sets the sender to the own user.
     */
    public static FMessage createStickerFMessage(String tag, String chatId) {
        FMessage sticker = new FMessage();
        sticker.setId(String.valueOf(System.currentTimeMillis()));
        sticker.setCreated(System.currentTimeMillis());
        JSONObject model = new JSONObject();
        try {
            model.put("id", tag);
        } catch (Exception e) {
            App.track(e);
        }
        sticker.setModel(model);
        sticker.setStatus(0);
        sticker.setFormClass(".sticker.sender");
        sticker.setChatId(chatId);
        return sticker;
    }

    /**
     * Makes an incoming, already delivered, unencrypted text message whose model text is "New
     * bitcoin transaction: " followed by amt. The id and serverId use the same prefix, but each
     * reads the clock separately, so their numbers can differ.
     */
    public static FMessage buildBtcBalanceNotificationMessage(String amt) {
        FMessage msg = new FMessage();
        msg.chatId = "user+i69991017392";
        msg.status = 2;
        msg.created = System.currentTimeMillis();
        msg.serverId = "bbnm" + System.currentTimeMillis();
        try {
            msg.model = new JSONObject().put("text", "New bitcoin transaction: " + amt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        msg.encrypted = false;
        msg.formClass = "text.routerobot.sender";
        msg.from = "i69991017392";
        msg.id = "bbnm" + System.currentTimeMillis();
        return msg;
    }

    public String getState() {
        return state;
    }

    public String getFromPhoto() {
        return fromPhoto;
    }

    // A message is a chat header if it is a ChatHeader or its model lists users
    public boolean isHeader() {
        // A ChatHeader subclass is always a header, whatever its model holds.
        if (this instanceof ChatHeader) {
            return true;
        }
        // Otherwise the message is a header only when its model has a "users" array with at least
        // one entry.
        JSONArray array = (model != null) ? model.optJSONArray("users") : null;
        return array != null && array.length() > 0;
    }
}
