// Stand-in for liblinphone's LinphoneAddress (SIP/VoIP engine): a sip:user@domain address.
package org.linphone.core;

public class LinphoneAddress {
    public enum TransportType {
        LinphoneTransportTls
    }

    private final String userName;
    private String domain;

    LinphoneAddress(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    /**
     * Ignored in this stub, whereas liblinphone puts the transport into the address.
     */
    public void setTransport(TransportType transport) {
    }

    public void setPort(int port) {
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }
}
