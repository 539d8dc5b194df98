/*
 * Bus event wrapping a JSONObject model; getModel returns the same reference that was passed to
 * the constructor.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

import org.json.JSONObject;

public class SipSendStatisticRequest implements Bus.Event {
    JSONObject model;

    public SipSendStatisticRequest(JSONObject model) {
        this.model = model;
    }

    public JSONObject getModel() {
        return model;
    }
}
