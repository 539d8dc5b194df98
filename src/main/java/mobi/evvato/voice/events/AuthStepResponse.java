package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * The server's answer to a registration step. devName names the device that must confirm the
 * login and may be null.
 */
public class AuthStepResponse implements Bus.Event {

    private String step;
    private String error;
    private String procId;
    private String devName;

    public AuthStepResponse(String step, String error, String procId, String devName) {
        this.step = step;
        this.error = error;
        this.procId = procId;
        this.devName = devName;
    }

    public String getStep() {
        return step;
    }

    public String getError() {
        return error;
    }

    public String getProcId() {
        return procId;
    }

    public String getDevName() {
        return devName;
    }
}
