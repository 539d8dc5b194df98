package org.bitcoinj.core;

import java.util.List;

import org.bitcoinj.script.Script;
import org.bitcoinj.wallet.KeyChainEventListener;

/**
 * Also receives key chain events, because it extends KeyChainEventListener.
 */
public interface WalletEventListener extends KeyChainEventListener {
    void onCoinsReceived(Wallet wallet, Transaction tx, Coin prevBalance, Coin newBalance);

    void onCoinsSent(Wallet wallet, Transaction tx, Coin prevBalance, Coin newBalance);

    void onTransactionConfidenceChanged(Wallet wallet, Transaction tx);

    void onWalletChanged(Wallet wallet);

    /**
     * isAddingScripts is true when the listed scripts are being added.
     */
    void onScriptsChanged(Wallet wallet, List<Script> scripts, boolean isAddingScripts);
}
