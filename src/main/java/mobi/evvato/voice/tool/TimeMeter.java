/*
 * Logs the wall-clock milliseconds from construction to each end call, tagged "SenderTimer" and
 * labelled with the operation name.
 */
package mobi.evvato.voice.tool;

import mobi.evvato.voice.App;

public class TimeMeter {

    private long startTime;
    private String oper;

    public TimeMeter(String oper) {
        this.oper = oper;
        startTime = System.currentTimeMillis();
    }

    public void end() {
        long t = System.currentTimeMillis() - startTime;
        App.log("SenderTimer", oper + " " + t + " ms");
    }
}
