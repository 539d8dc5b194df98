/*
 * Holds one typed contact value, such as a phone, read from JSON and written back out; the JSON
 * constructor makes phone values start with +.
 */
package mobi.evvato.voice.model;

import java.io.Serializable;

import mobi.evvato.voice.App;

import org.json.JSONObject;

public class Contact implements Serializable {

    private String type;
    private String value;
    private String valueRaw;

    /**
     * optString gives empty for absent keys, so type and value are never null here; a phone value
     * of 555 becomes +555, and an empty phone value becomes +.
     */
    public Contact(JSONObject jo) {
        this.valueRaw = jo.optString("valueRaw");
        this.value = jo.optString("value");
        this.type = jo.optString("type");

        if (type.equals("phone") && !value.startsWith("+")) {
            value = "+" + value;
        }
    }

    /**
     * Emits only two keys and puts value under valueRaw; the stored valueRaw field is not written.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {

            jo.put("valueRaw", value);
            jo.put("type", type);

        } catch (Exception e) {
            App.track(e);
        }

        return jo;
    }

    public Contact() {

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
