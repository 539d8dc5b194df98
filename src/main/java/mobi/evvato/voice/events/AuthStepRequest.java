package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * One registration step with its value (the phone number or the code), stored as given with no
 * null check.
 */
public class AuthStepRequest implements Bus.Event {

    private String step;
    private String value;
    private String procId;

    public AuthStepRequest(String step, String value, String procId) {
        this.step = step;
        this.value = value;
        this.procId = procId;
    }

    public String getStep() {
        return step;
    }

    public String getValue() {
        return value;
    }

    public String getProcId() {
        return procId;
    }
}
