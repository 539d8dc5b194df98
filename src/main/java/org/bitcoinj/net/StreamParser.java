package org.bitcoinj.net;

/**
 * Declares no methods, so implementing it requires no code.
 */
public interface StreamParser {

}
