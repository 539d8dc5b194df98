package org.bitcoinj.core;

import java.util.Set;

/**
 * Callbacks for peer discovery, the start of chain download and peer disconnection.
 */
public interface PeerEventListener {
    public void onPeersDiscovered(Set<PeerAddress> peerAddresses);

    void onChainDownloadStarted(Peer peer, int blocksLeft);

    void onPeerDisconnected(Peer peer, int peerCount);
}
