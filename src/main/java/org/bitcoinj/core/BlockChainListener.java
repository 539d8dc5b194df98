package org.bitcoinj.core;

/**
 * Declares no methods, so implementing it requires no code.
 */
public interface BlockChainListener {
}
