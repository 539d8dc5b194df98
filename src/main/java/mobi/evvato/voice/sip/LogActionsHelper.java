package mobi.evvato.voice.sip;

/**
 * Summary of the actions taken during a call, for the call statistics. Nothing records actions
 * into it, so the summary is always "no actions".
 */
public class LogActionsHelper {

    public String getStats() {
        return "no actions";
    }
}
