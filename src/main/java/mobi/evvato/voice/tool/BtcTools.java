/*
 * Wraps a single bitcoinj SPV wallet for the app: it opens, creates or restores the wallet file,
 * links it to a block store file and a peer group, and then exposes payment, message signing,
 * data-notarizing and status calls. getInstance builds the shared instance once, refreshes its
 * context and listener on every call, and starts syncing whenever the peer group is not running.
 * The wallet, block chain and peer group are created in that order, and each depends on the one
 * before it. clear, importPrivateKey, restoreWallet and restoreBlockchain replace the files on
 * disk.
 */
package mobi.evvato.voice.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mobi.evvato.voice.App;
import mobi.evvato.voice.model.BtcTransaction;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bitcoinj.core.AbstractWalletEventListener;
import org.bitcoinj.core.Address;
import org.bitcoinj.core.BlockChain;
import org.bitcoinj.core.CheckpointManager;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.DownloadProgressTracker;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.PeerGroup;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.net.discovery.DnsDiscovery;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.store.BlockStoreException;
import org.bitcoinj.store.SPVBlockStore;
import org.bitcoinj.wallet.DeterministicSeed;

import static org.bitcoinj.script.ScriptOpCodes.OP_RETURN;

public class BtcTools {
    /**
     * Gates the verbose Log.v tracing used throughout the class.
     */
    private static boolean verbose = true;
    private Wallet wallet;
    private PeerGroup peerGroup;
    /**
     * Shared instance created lazily by getInstance and replaced by importPrivateKey;
     * restoreWallet sets it to null.
     */
    private static BtcTools instance;

    public Wallet getWallet() {
        return wallet;
    }

    public static final NetworkParameters NETWORK_PARAMETERS = MainNetParams.get();
    private Context ctx;
    private BlockChain chain;
    private BtcListener btcListener;
    /**
     * Hash of the last received transaction reported to the listener, used to drop repeated
     * coin-received callbacks for the same transaction.
     */
    private String lastReceiveTx;

    /**
     * With a null ctx the constructor returns at once and every field stays null, so the wallet !=
     * null guards in the public methods return their defaults.
     */
    private BtcTools(Context ctx, String mnemonic, BtcListener btcListener) throws Exception {
        if (ctx == null) return;
        this.ctx = ctx;

        // load wallet
        File walletFile = ctx.getFileStreamPath("a_wallet");
        App.log("BtcPlugin", "wallet path: " + walletFile.getAbsolutePath());

        // An existing file is reused only when no mnemonic is given; passing a mnemonic always
        // builds a fresh wallet and overwrites the file.
        if (walletFile.exists() && mnemonic == null) {
            if (verbose) Log.v("BtcPlugin", "old wallet found!");
            wallet = Wallet.loadFromFile(walletFile);
            wallet.allowSpendingUnconfirmedTransactions();

            if (!wallet.isConsistent()) {
                throw new Exception("inconsistent wallet: " + walletFile);
            }

            if (!wallet.getParams().equals(NETWORK_PARAMETERS)) {
                throw new Exception("bad wallet network parameters: " + wallet.getParams().getId());
            }
        } else {
            if (verbose) Log.v("BtcPlugin", "try create new wallet..");
            if (mnemonic == null) {
                wallet = new Wallet(NETWORK_PARAMETERS);
            } else {
                if (verbose) Log.v("BtcPlugin", "restoring from seed...");
                // The seed's creation time is set to the BIP39 standardisation time, so the
                // earliest key time, and with it the checkpoint chosen below, starts no earlier
                // than that moment.
                long t = MnemonicCode.BIP39_STANDARDISATION_TIME_SECS;
                wallet = Wallet.fromSeed(NETWORK_PARAMETERS, new DeterministicSeed(mnemonic, null, "", t));
            }
            if (verbose) Log.v("BtcPlugin", "created, clearing..");
            // The new wallet starts with no transactions and a last-seen height of -1; the height
            // check after the chain is built treats -1 as "never synced" and leaves it alone.
            wallet.clearTransactions(0);
            wallet.setLastBlockSeenHeight(-1);
            wallet.setLastBlockSeenHash(null);
            wallet.allowSpendingUnconfirmedTransactions();
            if (verbose) Log.v("BtcPlugin", "cleared, saving..");
            wallet.saveToFile(walletFile);
            if (verbose) Log.v("BtcPlugin", "saved..");
        }

        // setting up autosave
        wallet.autosaveToFile(walletFile, 10, TimeUnit.SECONDS, null);
        if (verbose) Log.v("BtcPlugin", "autosave sheduled");

        // loading blockchain
        File blockChainFile = new File(ctx.getDir("blockstore", Context.MODE_PRIVATE), "a_blockchain");
        // Without a block store file the chain is replayed from the start, so the wallet's
        // transactions are reset and rebuilt during the download.
        if (!blockChainFile.exists()) {
            if (verbose) Log.v("BtcPlugin", "blockchain not found: clearing wallet..");
            wallet.reset();
        }

        if (verbose) Log.v("BtcPlugin", "creating blockstore");
        // The existence test must come before SPVBlockStore is constructed, because constructing
        // it creates the file.
        boolean chainFound = blockChainFile.exists();
        SPVBlockStore blockStore = new SPVBlockStore(NETWORK_PARAMETERS, blockChainFile);
        long earliestKeyCreationTime = wallet.getEarliestKeyCreationTime();
        // A new block store is seeded with the last checkpoint before the earliest key time, so
        // the download skips older blocks; a time of 0 or less skips seeding.
        if (!chainFound && earliestKeyCreationTime > 0) {
            if (verbose) Log.v("BtcPlugin", "not found blockchain, try restore checkpoint");
            InputStream checkpointsInputStream = ctx.getAssets().open("a_checkpoints.txt");
            CheckpointManager.checkpoint(NETWORK_PARAMETERS, checkpointsInputStream, blockStore, earliestKeyCreationTime);
        }

        chain = new BlockChain(NETWORK_PARAMETERS, wallet, blockStore);
        if (verbose) Log.v("BtcPlugin", "blockchain created");

        int walletLastBlockSeenHeight = wallet.getLastBlockSeenHeight();
        int bestChainHeight = chain.getBestChainHeight();
        // If the wallet and the block store disagree on the tip height, the wallet's transactions
        // and tip are cleared and saved, so the download rebuilds them against this chain. For
        // example, wallet height 500 and chain height 480 trigger the clear, while -1 never does.
        if (walletLastBlockSeenHeight != -1 && walletLastBlockSeenHeight != bestChainHeight) {
            wallet.clearTransactions(0);
            wallet.setLastBlockSeenHeight(-1);
            wallet.setLastBlockSeenHash(null);
            wallet.saveToFile(ctx.getFileStreamPath("a_wallet"));
        }

        createPeerGroup();
        setBtcListener(btcListener);
    }

    /**
     * Each call also replaces the listener when one is given, which adds another wallet event
     * listener, and it restarts syncing when the peer group has stopped.
     */
    public static BtcTools getInstance(Context ctx, BtcListener btcListener) throws Exception {
        TimeMeter tm = new TimeMeter("BTCINIT BtcTools.getInstance");
        if (instance == null) {
            instance = new BtcTools(ctx, btcListener);
        }
        instance.ctx=ctx;
        if (btcListener != null) {
            instance.setBtcListener(btcListener);
        }
        if (!instance.isSyncRunning()) {
            instance.doSync();
        }
        tm.end();
        return instance;
    }

    private BtcTools(Context ctx, BtcListener btcListener) throws Exception {
        this(ctx, null, btcListener);
    }

    /**
     * Must run after the chain is built. Transaction dependencies are not downloaded, and the
     * connect timeout is 20000 ms (20 s).
     */
    private void createPeerGroup() {
        peerGroup = new PeerGroup(NETWORK_PARAMETERS, chain);
        peerGroup.setDownloadTxDependencies(false);
        peerGroup.addWallet(wallet);
        try {
            // The user agent carries the app's package version name, and it falls back to "1.0" if
            // the package lookup fails.
            peerGroup.setUserAgent("Bitcoin Wallet", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            peerGroup.setUserAgent("Bitcoin Wallet", "1.0");
        }
        peerGroup.setConnectTimeoutMillis(20000);
        if (verbose) Log.v("BtcPlugin", "peergroup created");
    }

    private void setBtcListener(BtcListener btcListener) {
        this.btcListener = btcListener;
        if (btcListener != null) {
            // The listener first gets the current receive address, and then gets balance updates
            // from the wallet callback below.
            btcListener.onWalletOpen(wallet.currentReceiveAddress().toString());
            wallet.addEventListener(new AbstractWalletEventListener() {
                @Override
                public void onCoinsReceived(Wallet w, Transaction tx, Coin prevBalance, Coin newBalance) {
                    Coin value = tx.getValueSentToMe(w);
                    // Compared case-insensitively against the last hash; a null lastReceiveTx
                    // never matches, so the first transaction is always reported.
                    if (!tx.getHashAsString().equalsIgnoreCase(lastReceiveTx)) {
                        lastReceiveTx = tx.getHashAsString();
                        Log.v("BtcPlugin", "Received tx for " + value.toFriendlyString() + ": " + tx);
                        // Calls whichever listener is current at the time of the callback, not the
                        // one passed in here.
                        BtcTools.this.btcListener.onBalanceChange(false, value.toFriendlyString(), getBalance(w, newBalance));
                    }
                }
            });
        }
    }

    /**
     * Returns [hex signature, current receive address], or null when there is no wallet or no
     * issued key matches the current address. bitcoinj returns the signature as Base64; it is
     * decoded and re-encoded as hex.
     */
    public String[] sign(String code) throws SignatureException {
        String[] ss = null;
        if (wallet != null) {
            ECKey key = getCurrKey();
            if (key != null) {
                String sign = key.signMessage(code);
                sign = Hex.encodeHexString(Base64.decodeBase64((sign)));
                ss = new String[]{sign, wallet.currentReceiveAddress().toString()};
            }
        }
        return ss;
    }

    /**
     * Builds one entry for each transaction that is not dead, using the wallet's net value of it
     * (negative for spends), its update time in milliseconds and its depth in blocks.
     */
    public List<BtcTransaction> getTransactions() {
        List<BtcTransaction> rez = new ArrayList<>();
        if (wallet != null) {
            Set<Transaction> set =   wallet.getTransactions(false);
            for (Transaction t : set) {
                BtcTransaction btt = new BtcTransaction();
                btt.setHash(t.getHashAsString());
                btt.setAmount(t.getValue(wallet).toFriendlyString());
                btt.setTime(t.getUpdateTime().getTime());
                btt.setConfirms(t.getConfidence().getDepthInBlocks());
                rez.add(btt);
            }
            BtcTransaction.sort(rez);
        }
        return rez;
    }

    /**
     * Stops the peer group and waits for autosave to finish before deleting files, so no later
     * autosave writes the wallet file again. It removes the wallet file, the block store file and
     * any checkpoint file in the app files directory, while the in-memory wallet and instance
     * remain.
     */
    public void clear() {
        if (wallet != null) {
            stopSync();
            if (verbose) Log.v("BtcPlugin", "sync stopped");

            wallet.shutdownAutosaveAndWait();
            if (verbose) Log.v("BtcPlugin", "autosave stopped");
            File walletFile = ctx.getFileStreamPath("a_wallet");
            if (verbose) Log.v("BtcPlugin", "wallet file: " + walletFile.getAbsolutePath());
            if (walletFile.exists()) {
                if (verbose) Log.v("BtcPlugin", walletFile.delete() ? "...deleted" : "...not deleted");
            } else {
                if (verbose) Log.v("BtcPlugin", "...not found");
            }
            File blockChainFile = new File(ctx.getDir("blockstore", Context.MODE_PRIVATE), "a_blockchain");
            if (verbose) Log.v("BtcPlugin", "blockchain file: " + blockChainFile.getAbsolutePath());
            if (blockChainFile.exists()) {
                if (verbose) Log.v("BtcPlugin", blockChainFile.delete() ? "...deleted" : "...not deleted");
            } else {
                if (verbose) Log.v("BtcPlugin", "...not found");
            }
            File checkPointFile = ctx.getFileStreamPath("a_checkpoints.txt");
            if (verbose) Log.v("BtcPlugin", "checkpoint file: " + checkPointFile.getAbsolutePath());
            if (checkPointFile.exists()) {
                if (verbose) Log.v("BtcPlugin", checkPointFile.delete() ? "...deleted" : "...not deleted");
            } else {
                if (verbose) Log.v("BtcPlugin", "...not found");
            }

        }
    }

    /**
     * Returns the formatted value of the transaction's other outputs (normally the change), or
     * null if there is no wallet or any step fails; failures are also passed to the listener's
     * onLog. An invalid address or amount throws inside the try block.
     */
    public String pay(String amt, String to) {
        String s = null;
        if (wallet != null) {
            try {
                Address targetAddress = new Address(NETWORK_PARAMETERS, to);
                Coin sent = Coin.parseCoin(amt);
                Wallet.SendResult sr = wallet.sendCoins(peerGroup, targetAddress, sent);
                Coin after = getAfter(sent, sr.tx);
                s = after.toFriendlyString();
            } catch (Exception e) {
                e.printStackTrace();
                if (btcListener != null) {
                    btcListener.onLog(e.getMessage());
                }
            }
        }
        return s;
    }

    public interface BtcListener {

        void onBalanceChange(boolean plus, String amt, String balance);

        void onWalletOpen(String address);

        void onLog(String msg);
    }

    /**
     * Publishes info on chain by sending the minimum non-dust amount back to the wallet's own
     * address, with an extra zero-value OP_RETURN output that carries the bytes. The fee is forced
     * to zero, with no minimum-fee check. The call returns the transaction hash, or null on any
     * failure.
     */
    public String notarize(byte[] info) {
        String s = null;
        if (wallet != null) {
            try {
                Wallet.SendRequest request = Wallet.SendRequest.to(wallet.currentReceiveAddress(), Transaction.MIN_NONDUST_OUTPUT);
                request.fee = Coin.ZERO;
                request.ensureMinRequiredFee = false;
                request.tx.addOutput(Coin.ZERO, new ScriptBuilder().op(OP_RETURN).data(info).build());
                // completeTx adds inputs and signs; commitTx records the transaction in the wallet
                // before it is broadcast, so the balance reflects it at once.
                wallet.completeTx(request);
                wallet.commitTx(request.tx);
                peerGroup.broadcastTransaction(request.tx);
                Log.v("~~", request.tx.toString());
                s = request.tx.getHashAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * True only when the last block seen is less than 1000*60*60 = 3,600,000 ms (one hour) older
     * than the device clock.
     */
    public boolean isSynced() {
        boolean b = false;
        if (wallet != null) {
            Date time = wallet.getLastBlockSeenTime();
            if (time != null) {
                long last = time.getTime();
                long curr = new Date().getTime();
                b = (curr - last) < 1000 * 60 * 60;
            }
        }
        return b;
    }

    /**
     * Scans the issued receive keys for the one whose address equals the current receive address;
     * returns null if none matches.
     */
    private ECKey getCurrKey() {
        Address address = wallet.currentReceiveAddress();
        ECKey key;
        for (Iterator iterator = wallet.getIssuedReceiveKeys().iterator(); iterator.hasNext();) {
            key = (ECKey) iterator.next();
            Address addr = key.toAddress(NETWORK_PARAMETERS);
            if (addr.equals(address)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Exports the seed's mnemonic words joined into one string, which importPrivateKey accepts to
     * rebuild the same wallet.
     */
    public String exportPrivateKey() throws Exception {
        if (wallet == null) {
            throw new Exception("wallet is not created");
        }
        DeterministicSeed seed = wallet.getKeyChainSeed();
        if (seed == null || seed.getMnemonicCode() == null) {
            throw new Exception("private key is not found");
        } else {
            return Utils.join(seed.getMnemonicCode());
        }
    }

    /**
     * Wipes the files through clear() and then builds and syncs a new shared instance from the
     * mnemonic; the receiving instance itself is left behind.
     */
    public void importPrivateKey(Context ctx, String mnemonic, BtcListener listener) throws Exception {
        clear();
        instance = new BtcTools(ctx, mnemonic, listener);
        instance.doSync();
    }

    /**
     * Returns the age of the last seen block as a percentage of the time between a fixed start
     * date and now, with two decimals and half-up rounding. For example, a block 10 days old with
     * 1000 days in the span gives "1.00". With no wallet or no block seen it returns "100".
     */
    public String getSyncRemainPercent() {
        String s;
        if (wallet != null && wallet.getLastBlockSeenTime() != null) {
            long lbTime = wallet.getLastBlockSeenTime().getTime();
            long startTime = new Date(0L).getTime(); // 1.01.1970
            try {
                startTime = new SimpleDateFormat("dd.MM.yyyy").parse("01.01.2009").getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long endTime = new Date().getTime(); // now
            double percent = ((double) (endTime - lbTime)) / ((double) (endTime - startTime)) * 100.0;
            s = new BigDecimal(percent).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } else {
            s = "100";
        }
        return s;
    }

    /**
     * stopAsync does not wait for the peers to disconnect.
     */
    public void stopSync() {
        if (wallet != null ) {
            if (peerGroup != null && peerGroup.isRunning()) {
                if (verbose) Log.v("BtcPlugin", "peergroup: stopping");
                peerGroup.stopAsync();
            } else {
                if (verbose) Log.v("BtcPlugin", "peergroup not running");
            }
        }
    }

    public boolean isSyncRunning() {
        return  (wallet != null && peerGroup != null && peerGroup.isRunning());
    }

    public String getWalletAddress() {
        String b;
        if (wallet == null) {
            b = null;
        } else {
            TimeMeter tm = new TimeMeter("getWalletAddress");
            Address address = wallet.currentReceiveAddress();
            tm.end();
            b = address.toString();
        }
        return b;
    }

    /**
     * Requires the peer group built in the constructor. Peers are found by DNS seeds, and the
     * download progress is tracked with a plain tracker that has no callbacks.
     */
    public synchronized void doSync() {
        peerGroup.addPeerDiscovery(new DnsDiscovery(NETWORK_PARAMETERS));
        peerGroup.startAsync();
        peerGroup.startBlockChainDownload(new DownloadProgressTracker());
    }

    public static void restoreWallet(Context ctx, InputStream is) throws IOException {
        // The open wallet is closed first (as clear() does, but keeping the files, and with its block
        // store) so that its autosave does not write it over the copy; the next getInstance opens the copy.
        if (instance != null && instance.wallet != null) {
            instance.stopSync();
            instance.wallet.shutdownAutosaveAndWait();
            try {
                instance.chain.getBlockStore().close();
            } catch (BlockStoreException e) {
                App.track(e);
            }
        }
        instance = null;
        File walletFile = ctx.getFileStreamPath("a_wallet");
        copy(is, walletFile);
    }

    /**
     * Copies in 512-byte chunks until read returns 0 or -1, and then closes both streams,
     * including the caller's input stream, even when a write fails.
     */
    private static void copy(InputStream is, File f) throws IOException {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
            byte[] buf = new byte[512];
            int i;
            while ((i = is.read(buf)) > 0) {
                os.write(buf, 0, i);
            }
            os.flush();
            if (verbose) Log.v("BtcPlugin", "wallet restored");
        } finally {
            is.close();
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Replaces the block store file; the next constructor treats it as an existing chain, so it
     * skips checkpoint seeding.
     */
    public static void restoreBlockchain(Context ctx, InputStream is) throws IOException {
        File blockchain = new File(ctx.getDir("blockstore", Context.MODE_PRIVATE), "a_blockchain");
        copy(is, blockchain);
    }

    public String getBalance() {
        return getBalance(wallet);
    }

    /**
     * Uses the available balance (spendable now) as the main figure.
     */
    public String getBalance(Wallet w) {
        Coin av = w.getBalance(Wallet.BalanceType.AVAILABLE);
        return getBalance(w, av);
    }

    private String formatBalance(Coin coin) {
        // Keeps only the number from toFriendlyString, dropping the unit suffix after the first
        // space.
        return coin.toFriendlyString().split(" ")[0];
    }

    /**
     * The estimated balance is appended in parentheses only when it differs from the available
     * one. For example, available 0.01 and estimated 0.02 give "0.01 (0.02)".
     */
    public String getBalance(Wallet w, Coin av) {
        String s;
        if (w == null) {
            s = Coin.ZERO.toPlainString();
        } else {
            Coin est = w.getBalance(Wallet.BalanceType.ESTIMATED);
            s = formatBalance(av) + (est.equals(av) ? "" : (" (" + formatBalance(est) + ")"));
        }
        return s;
    }

    /**
     * Sums every output whose value differs from amt. For example, outputs 0.5 (payment) and 0.3
     * (change) with amt 0.5 give 0.3. An output equal in value to amt is skipped whatever address
     * it pays.
     */
    public static Coin getAfter(Coin amt, Transaction tx) {
        long r = 0;
        List<TransactionOutput> outputs = tx.getOutputs();
        Iterator<TransactionOutput> iter = outputs.iterator();
        while (iter.hasNext()) {
            Coin v = iter.next().getValue();
            if (!amt.equals(v)) {
                r += v.getValue();
            }
        }
        return Coin.valueOf(r);
    }

}
