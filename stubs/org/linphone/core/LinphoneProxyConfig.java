// Stand-in for liblinphone's LinphoneProxyConfig (SIP/VoIP engine): done() on a config of a core (re)registers or unregisters it.
package org.linphone.core;

public class LinphoneProxyConfig {
    LinphoneCore core;
    volatile boolean register;
    volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(boolean register) {
        this.register = register;
    }

    public void edit() {
    }

    public void enableRegister(boolean register) {
        this.register = register;
    }

    public void done() {
        if (core != null) core.register(this);
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public void setExpires(int seconds) {
    }
}
