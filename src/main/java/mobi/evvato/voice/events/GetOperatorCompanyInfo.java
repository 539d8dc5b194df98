package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

import org.json.JSONObject;

/**
 * Carries the whole self-info model by reference, from which the operator's company is read.
 */
public class GetOperatorCompanyInfo implements Bus.Event {

    private JSONObject model;

    public GetOperatorCompanyInfo(JSONObject model) {
        this.model = model;
    }

    public JSONObject getModel() {
        return model;
    }
}
