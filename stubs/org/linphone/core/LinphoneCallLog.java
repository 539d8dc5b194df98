// Stand-in for liblinphone's LinphoneCallLog (SIP/VoIP engine).
package org.linphone.core;

public class LinphoneCallLog {
    private final String callId;

    LinphoneCallLog(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }
}
