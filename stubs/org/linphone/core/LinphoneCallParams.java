// Stand-in for liblinphone's LinphoneCallParams (SIP/VoIP engine): there is no media, so nothing is used or recorded.
package org.linphone.core;

public class LinphoneCallParams {
    LinphoneCallParams() {
    }

    public void setMediaEnctyption(LinphoneCore.MediaEncryption encryption) {
    }

    public void setRecordFile(String path) {
    }

    public void setVideoEnabled(boolean enabled) {
    }

    public void addCustomHeader(String name, String value) {
    }

    public PayloadType getUsedAudioCodec() {
        return null;
    }

    public PayloadType getUsedVideoCodec() {
        return null;
    }
}
