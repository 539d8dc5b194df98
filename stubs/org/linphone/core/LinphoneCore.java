// Stand-in for liblinphone's LinphoneCore (SIP/VoIP engine): no network, no media; it plays the registrar and the peer, and delivers callbacks from iterate().
package org.linphone.core;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum MediaEncryption {
        SRTP
    }

    public enum RegistrationState {
        RegistrationNone, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    public enum GlobalState {
    }

    public enum RemoteProvisioningState {
    }

    public enum EcCalibratorStatus {
    }

    public enum LogCollectionUploadState {
    }

    public static class Transports {
        public int udp;
        public int tcp;
    }

    /** The answer this project's SIP server gives to REGISTER. */
    private static final String REGISTER_ANSWER = "696 jv_jv_jv_jv";

    private final LinphoneCoreListener listener;
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private volatile LinphoneProxyConfig defaultProxyConfig;
    private volatile LinphoneCall currentCall;
    private volatile boolean micMuted, speakerEnabled;
    private volatile float playbackGain;

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    /**
     * Here it only runs callbacks queued by earlier calls, in order; liblinphone also does its
     * network and timer work in iterate.
     */
    public void iterate() {
        Runnable r;
        while ((r = pending.poll()) != null) r.run();
    }

    /** As the engine's shutdown: the current call is terminated and what is due is delivered. */
    public void destroy() {
        LinphoneCall call = currentCall;
        if (call != null) terminateCall(call);
        iterate();
        LinphoneCoreFactory.instance().forget(this);
    }

    void register(final LinphoneProxyConfig cfg) {
        pending.add(() -> {
            if (cfg.register) {
                LinphoneCoreFactory.instance().log("REGISTER answered: " + REGISTER_ANSWER);
                cfg.state = RegistrationState.RegistrationOk;
            } else {
                cfg.state = RegistrationState.RegistrationCleared;
            }
            listener.registrationState(this, cfg, cfg.state, cfg.state.name());
        });
    }

    private void callState(final LinphoneCall call, final LinphoneCall.State state) {
        pending.add(() -> {
            if (state == LinphoneCall.State.Connected) call.connected();
            listener.callState(this, call, state, state.name());
        });
    }

    /** The peer's INVITE; false when this core is not registered or has a call. */
    boolean incoming() {
        LinphoneProxyConfig cfg = defaultProxyConfig;
        if (cfg == null || cfg.state != RegistrationState.RegistrationOk || currentCall != null) return false;
        currentCall = new LinphoneCall();
        callState(currentCall, LinphoneCall.State.IncomingReceived);
        return true;
    }

    /**
     * This and the other empty-bodied settings below do nothing here, while liblinphone applies
     * them to its SIP and media stack.
     */
    public void setUserAgent(String name, String version) {
    }

    public void setAudioJittcomp(int ms) {
    }

    public void setCpuCount(int count) {
    }

    public void setIncomingTimeout(int seconds) {
    }

    public void setInCallTimeout(int seconds) {
    }

    public void setSipTransportTimeout(int ms) {
    }

    public void setNortpTimeout(int seconds) {
    }

    public void setAudioPortRange(int min, int max) {
    }

    public Transports getSignalingTransportPorts() {
        return new Transports();
    }

    public void setSignalingTransportPorts(Transports transports) {
    }

    public void setRootCA(String path) {
    }

    public void setMediaEncryption(MediaEncryption encryption) {
    }

    public void setPlaybackGain(float gain) {
        playbackGain = gain;
    }

    public void setPlayLevel(int level) {
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    /**
     * Always returns a new type here, where liblinphone gives null for a codec it does not
     * support.
     */
    public PayloadType findPayloadType(String mime) {
        return new PayloadType(mime);
    }

    public void setAudioCodecs(PayloadType[] codecs) {
    }

    public void enablePayloadType(PayloadType pt, boolean enable) {
    }

    public void setNetworkReachable(boolean reachable) {
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
    }

    /**
     * Identity, proxy and route are ignored here; the config only keeps whether to register.
     */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        return new LinphoneProxyConfig(enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        cfg.core = this;
        proxyConfigs.add(cfg);
        if (cfg.register) register(cfg);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            if (cfg.register) register(cfg);
        }
    }

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return new LinphoneCallParams();
    }

    public LinphoneCall getCurrentCall() {
        return currentCall;
    }

    /** The peer answers at once. */
    public void invite(LinphoneAddress to) {
        // The address is not used in this stub.
        LinphoneCall call = new LinphoneCall();
        currentCall = call;
        callState(call, LinphoneCall.State.OutgoingInit);
        callState(call, LinphoneCall.State.Connected);
        callState(call, LinphoneCall.State.StreamsRunning);
    }

    public void inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) {
        invite(to);
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call.ended) throw new LinphoneCoreException("Call is over");
        callState(call, LinphoneCall.State.Connected);
        callState(call, LinphoneCall.State.StreamsRunning);
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        acceptCall(call);
    }

    public void terminateCall(LinphoneCall call) {
        if (call.ended) return;
        call.end();
        if (currentCall == call) currentCall = null;
        callState(call, LinphoneCall.State.CallEnd);
        callState(call, LinphoneCall.State.CallReleased);
    }
}
