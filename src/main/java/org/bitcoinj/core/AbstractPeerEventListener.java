package org.bitcoinj.core;

import java.util.Set;

/**
 * Empty implementation of {@link PeerEventListener}.
 */
public class AbstractPeerEventListener implements PeerEventListener {
    /**
     * Every callback is empty; subclasses override only the events they need.
     */
    @Override
    public void onPeersDiscovered(Set<PeerAddress> peerAddresses) {
    }

    @Override
    public void onChainDownloadStarted(Peer peer, int blocksLeft) {
    }

    @Override
    public void onPeerDisconnected(Peer peer, int peerCount) {
    }


}
