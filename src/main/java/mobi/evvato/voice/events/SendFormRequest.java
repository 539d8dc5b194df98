/*
 * Bundles a JSON form model, a class name and a chat id into one Bus.Event, with an optional
 * process id and an optional original FMessage. The three constructors cover these combinations,
 * and any field a constructor does not take stays null.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

import org.json.JSONObject;

public class SendFormRequest implements Bus.Event {

    private FMessage original;
    private JSONObject model;
    private String className;
    private String chatId;
    private String procId;

    /**
     * In the shortest form, both procId and original are left null.
     */
    public SendFormRequest(JSONObject model, String className, String chatId) {
        this.model = model;
        this.className = className;
        this.chatId = chatId;
    }

    /**
     * Adds procId, but original stays null, so getOriginal returns null for requests built this
     * way.
     */
    public SendFormRequest(JSONObject model, String className, String chatId, String procId) {
        this.model = model;
        this.className = className;
        this.chatId = chatId;
        this.procId = procId;
    }

    /**
     * Only this constructor sets original, the FMessage stored alongside the form model.
     */
    public SendFormRequest(FMessage original, JSONObject model, String className, String chatId, String procId) {
        this.original = original;
        this.model = model;
        this.className = className;
        this.chatId = chatId;
        this.procId = procId;
    }

    public FMessage getOriginal() {
        return original;
    }

    public String getProcId() {
        return procId;
    }

    public JSONObject getModel() {
        return model;
    }

    public String getClassName() {
        return className;
    }

    public String getChatId() {
        return chatId;
    }
}
