// Stand-in for liblinphone's LinphoneCall (SIP/VoIP engine): a call without media.
package org.linphone.core;

import java.util.UUID;

public class LinphoneCall {
    public enum State {
        IncomingReceived, OutgoingInit, Connected, StreamsRunning, CallEnd, Error, CallReleased
    }

    private final LinphoneCallLog callLog = new LinphoneCallLog(UUID.randomUUID().toString());
    volatile boolean ended, recording;
    private volatile long connectedAt, endedAt;

    LinphoneCall() {
    }

    void connected() {
        connectedAt = System.currentTimeMillis();
    }

    void end() {
        ended = true;
        endedAt = System.currentTimeMillis();
    }

    /**
     * Always 0 here, as there is no media; liblinphone rates quality from 0 to 5.
     */
    public float getAverageQuality() {
        return 0;
    }

    public float getCurrentQuality() {
        return 0;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return new LinphoneCallParams();
    }

    public LinphoneCallStats getAudioStats() {
        return new LinphoneCallStats();
    }

    public LinphoneCallStats getVideoStats() {
        return null;
    }

    /**
     * Only sets a flag; no file is written.
     */
    public void startRecording() {
        recording = true;
    }

    public void stopRecording() {
        recording = false;
    }

    public LinphoneCallLog getCallLog() {
        return callLog;
    }

    /** Seconds from Connected to the end, 0 for a call never connected. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) (((ended ? endedAt : System.currentTimeMillis()) - connectedAt) / 1000);
    }
}
