// Stand-in for liblinphone's LinphoneCallStats (SIP/VoIP engine): there is no media, so every figure is 0.
package org.linphone.core;

public class LinphoneCallStats {
    LinphoneCallStats() {
    }

    public float getDownloadBandwidth() {
        return 0;
    }

    public float getSenderLossRate() {
        return 0;
    }

    public float getJitterBufferSize() {
        return 0;
    }

    public float getSenderInterarrivalJitter() {
        return 0;
    }

    public float getReceiverInterarrivalJitter() {
        return 0;
    }
}
