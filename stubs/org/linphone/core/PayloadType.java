// Stand-in for liblinphone's PayloadType (SIP/VoIP engine): a codec by name; there is no media.
package org.linphone.core;

public class PayloadType {
    private final String mime;

    PayloadType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }

    public int getRate() {
        return 8000;
    }
}
