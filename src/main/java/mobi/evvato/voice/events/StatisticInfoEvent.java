/*
 * Carries a JSONObject as a Bus.Event; the object is stored by reference, not copied.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

import org.json.JSONObject;

public class StatisticInfoEvent implements Bus.Event {

    private JSONObject data;

    public StatisticInfoEvent(JSONObject jsonObject) {
        data = jsonObject;
    }

    public JSONObject getData() {
        return data;
    }
}
