// Stand-in for liblinphone's LinphoneCoreFactory (SIP/VoIP engine); remoteInvite/remoteHangUp let a run play the remote party.
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

    private volatile LinphoneLogHandler logHandler;
    private volatile LinphoneCore core;

    public static LinphoneCoreFactory instance() {
        return instance;
    }

    /** The remote party calls: an INVITE reaches the registered core. False when there is none or it has a call. */
    public static boolean remoteInvite() {
        LinphoneCore lc = instance.core;
        return lc != null && lc.incoming();
    }

    /** The remote party hangs up the current call. False when there is none. */
    public static boolean remoteHangUp() {
        LinphoneCore lc = instance.core;
        LinphoneCall call = lc == null ? null : lc.getCurrentCall();
        if (call == null) return false;
        lc.terminateCall(call);
        return true;
    }

    void log(String msg) {
        LinphoneLogHandler handler = logHandler;
        if (handler != null) handler.log("liblinphone", 4, "message", msg, null);
    }

    void forget(LinphoneCore lc) {
        if (core == lc) core = null;
    }

    public void enableLogCollection(boolean enable) {
    }

    public void setLogCollectionPath(String path) {
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    public void setLogHandler(LinphoneLogHandler handler) {
        logHandler = handler;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) {
        core = new LinphoneCore(listener);
        return core;
    }

    public LinphoneAddress createLinphoneAddress(String uri) throws LinphoneCoreException {
        int at = uri.indexOf('@');
        if (!uri.startsWith("sip:") || at < 5 || at == uri.length() - 1) throw new LinphoneCoreException("Cannot create address from " + uri);
        return new LinphoneAddress(uri.substring(4, at), uri.substring(at + 1));
    }

    public LinphoneAuthInfo createAuthInfo(String user, String password, String realm, String domain) {
        return new LinphoneAuthInfo();
    }
}
