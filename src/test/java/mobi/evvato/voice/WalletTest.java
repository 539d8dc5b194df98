/*
 * Covers the wallet end to end against the replacement server, from the main screen's gate and
 * password screen to restores, robot chat forms and peer sync. The running BtcTools singleton is
 * read by reflection from its static instance field, and tests wait for it after signing in. No
 * coins are mined: receive hands the wallet a pending transaction with a made-up input, so
 * balances, payments and notarizations work without any network. Screens launched for results get
 * those results delivered by hand, and forms are found by walking view trees for enabled views
 * with a given text or hint.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvato.server.ServerReplacement;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.wallet.DeterministicSeed;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.StorageGetRequest;
import mobi.evvato.voice.events.StorageGetResponceEvent;
import mobi.evvato.voice.listeners.BtcEventHelper;
import mobi.evvato.voice.model.BtcTransaction;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.Notarization;
import mobi.evvato.voice.tool.BtcCrypter;
import mobi.evvato.voice.tool.BtcTools;
import mobi.evvato.voice.tool.CryptoUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet: its setup gate, the server backup, coins, payments from forms and the sync. */
public class WalletTest extends AppTestBase {

    /**
     * Phone this install signs in with; earlierBackup registers an older client under the same
     * number.
     */
    private static final String PHONE = "380501112233";

    /**
     * Reading the private static field shows whether the wallet is open without calling
     * getInstance.
     */
    private static Field instance() throws Exception {
        Field f = BtcTools.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    /**
     * Package-visible so SettingsTest can wait for the wallet too.
     */
    static BtcTools running() throws Exception {
        return (BtcTools) instance().get(null);
    }

    /** Signs in; the sign-in opens the wallet on the service's thread. */
    private BtcTools signedIn() throws Exception {
        signIn(PHONE);
        waitFor("the wallet", () -> running() != null);
        return running();
    }

    /** Hands the wallet a transaction paying its receive address, as a peer would relay it. */
    static Transaction receive(Wallet w, String btc) throws Exception {
        Transaction tx = new Transaction(BtcTools.NETWORK_PARAMETERS);
        // The input points at a hash of random bytes with an empty script, so every call yields a
        // distinct transaction.
        tx.addInput(new TransactionInput(BtcTools.NETWORK_PARAMETERS, tx, new byte[0],
                new TransactionOutPoint(BtcTools.NETWORK_PARAMETERS, 0, Sha256Hash.of(new SecureRandom().generateSeed(8)))));
        tx.addOutput(Coin.parseCoin(btc), w.currentReceiveAddress());
        // Added unconfirmed; aPendingPaymentIsListedWithNoConfirmations expects 0 confirmations
        // for it.
        w.receivePending(tx, null);
        return tx;
    }

    static List<String> mnemonic() {
        // 128 bits of entropy gives a 12-word BIP39 mnemonic; the passphrase is empty.
        return new DeterministicSeed(new SecureRandom(), 128, "", MnemonicCode.BIP39_STANDARDISATION_TIME_SECS).getMnemonicCode();
    }

    static String addressOf(List<String> words) {
        // Rebuilds a wallet from the words with the same empty passphrase and creation time, so
        // its receive address is what a correct restore must show.
        return Wallet.fromSeed(BtcTools.NETWORK_PARAMETERS, new DeterministicSeed(words, null, "",
                MnemonicCode.BIP39_STANDARDISATION_TIME_SECS)).currentReceiveAddress().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls, String text) {
        // Depth-first search for the first enabled view of cls whose text or hint equals text, or
        // any such view when text is null; with a text, a view of cls must also be a TextView or
        // the cast fails.
        if (cls.isInstance(v) && v.isEnabled() && (text == null || text.equals(String.valueOf(((TextView) v).getText()))
                || text.equals(String.valueOf(((TextView) v).getHint()))))
            return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (t != null)
                return t;
        }
        return null;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    // ---- B1: the gate

    /** The gate's screen, opened as the system would, once the stored backup has been asked for. */
    private AcBtcPass gate(AcDrawer d) throws Exception {
        // The drawer, opened with btc_sync_correctly false, starts the password screen in create
        // mode.
        AcBtcPass p = (AcBtcPass) next(d);
        assertEquals("create", p.getIntent().getStringExtra("mode"));
        return loaded(p);
    }

    private void back(AcBtcPass p, AcDrawer d) {
        // Robolectric does not deliver results itself, so the screen's result code and data are
        // handed to the drawer here.
        shadowOf(d).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }

    @Test
    public void walletGateOpensTheBackupScreenAndBackClosesTheScreenBehind() throws Exception {
        signedIn();
        pref().edit().putBoolean("btc_sync_correctly", false).commit();
        AcDrawer d = open(AcDrawer.class).get();
        AcBtcPass p = gate(d);
        // Backing out of the password screen makes the drawer finish as well.
        p.onBackPressed();
        back(p, d);
        assertTrue(d.isFinishing());
    }

    @Test
    public void finishedWalletSetupPublishesKeysAndTheGateStaysClosed() throws Exception {
        BtcTools bt = signedIn();
        pref().edit().putBoolean("btc_sync_correctly", false).commit();
        AcDrawer d = open(AcDrawer.class).get();
        AcBtcPass p = gate(d);
        // A matching four-character password completes setup, and the drawer stays open.
        enter(p, "abcd", "abcd");
        back(p, d);
        assertFalse(d.isFinishing());
        ServerReplacement.Client peer = server.client("peer");
        peer.register("380509998877", "Peer");
        String me = pref().getString("my_userid", null);
        JSONObject[] u = new JSONObject[1];
        // Asks as another user until msgKey is non-empty, keeping the last user object so both
        // published keys can be checked.
        waitFor("the keys on the server", () -> !(u[0] = peer.call("getUser", new JSONObject().put("userId", me))
                .getJSONObject("user")).optString("msgKey").isEmpty());
        assertEquals(new BtcCrypter(app).getMyRootPubKey(), u[0].getString("msgKey"));
        assertEquals(bt.getWalletAddress(), u[0].getString("btcAddr"));
        open(AcDrawer.class);
        // Opening the drawer again after setup starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- W1-W3: the server backup

    private AcBtcPass backupScreen() throws Exception {
        return loaded(open(AcBtcPass.class, new Intent(app, AcBtcPass.class).putExtra("mode", "create")).get());
    }

    private AcBtcPass loaded(AcBtcPass p) throws Exception {
        // The newest dialog right after opening is the progress shown while the stored backup is
        // fetched; once it hides, the screen shows either the create or the restore form.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the stored backup", () -> !progress.isShowing());
        return p;
    }

    private String enter(AcBtcPass p, String pass, String again) {
        ((EditText) p.findViewById(org.linphone.R.id.account_email_or_phone_number_activation_code)).setText(pass);
        ((EditText) p.findViewById(org.linphone.R.id.account_username)).setText(again);
        p.confirm(null);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The backup on the server, asked for until it has come. */
    private String backup() throws Exception {
        // Starts empty, so the loop keeps posting a new request until a response with data comes
        // back.
        String[] got = {""};
        Bus.getInstance().register(e -> got[0] = ((StorageGetResponceEvent) e).getData(), "StorageGetResponceEvent");
        waitFor("the backup", () -> {
            Bus.getInstance().post(new StorageGetRequest());
            return !got[0].isEmpty();
        });
        return got[0];
    }

    @Test
    public void createBackupPasswordStoresTheEncryptedMnemonicOnTheServer() throws Exception {
        BtcTools bt = signedIn();
        AcBtcPass p = backupScreen();
        assertEquals(View.VISIBLE, p.findViewById(org.linphone.R.id.account_username).getVisibility());
        // Three characters and mismatched repeats are each refused with their own toast, and the
        // screen stays open.
        assertEquals(app.getString(2131231155), enter(p, "abc", "abc"));
        assertEquals(app.getString(2131231156), enter(p, "abcd", "abce"));
        assertFalse(p.isFinishing());
        enter(p, "abcd", "abcd");
        assertTrue(p.isFinishing());
        assertEquals("created", shadowOf(p).getResultIntent().getStringExtra("result"));
        // The stored data decrypts with the password to exactly what exportPrivateKey returns.
        assertEquals(bt.exportPrivateKey(), CryptoUtil.decryptPass(backup(), "abcd"));
    }

    /** The backup an earlier install of this user left on the server. */
    private List<String> earlierBackup(String pass) throws Exception {
        List<String> words = mnemonic();
        ServerReplacement.Client old = server.client("old");
        old.register(PHONE, "Me");
        // The mnemonic is stored encrypted with pass, and the old client logs out, so this install
        // finds a backup when it signs in.
        old.call("storageSet", new JSONObject().put("data", CryptoUtil.encryptPass(Utils.join(words), pass)));
        old.call("logout", new JSONObject());
        return words;
    }

    @Test
    public void restoreWalletFromTheServerBackupOnAFreshInstall() throws Exception {
        List<String> words = earlierBackup("secret");
        BtcTools bt = signedIn();
        String fresh = bt.getWalletAddress();
        AcBtcPass p = backupScreen();
        // A backup exists, so the repeat field is hidden and only the password is asked for.
        assertEquals(View.GONE, p.findViewById(org.linphone.R.id.account_username).getVisibility());
        assertEquals(app.getString(2131231162), enter(p, "wrong", ""));
        // A wrong password leaves the fresh wallet running.
        assertEquals(fresh, running().getWalletAddress());
        enter(p, "secret", "");
        assertTrue(p.isFinishing());
        assertEquals("restored", shadowOf(p).getResultIntent().getStringExtra("result"));
        // The running wallet now has the address those words derive, and btc_backuped is set.
        assertEquals(addressOf(words), running().getWalletAddress());
        assertTrue(pref().getBoolean("btc_backuped", false));
    }

    @Test
    public void restoreOverAWalletWithCoinsAsksFirstAndNoStartsANewBackup() throws Exception {
        earlierBackup("secret");
        BtcTools bt = signedIn();
        // Coins in the current wallet make the restore ask before replacing it.
        receive(bt.getWallet(), "0.2");
        String mine = bt.getWalletAddress();
        AcBtcPass p = backupScreen();
        enter(p, "secret", "");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Declining keeps the current wallet and turns the screen into the create form, shown by
        // the repeat field.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(mine, running().getWalletAddress());
        assertEquals(View.VISIBLE, p.findViewById(org.linphone.R.id.account_username).getVisibility());
    }

    @Test
    public void startANewBackupInsteadOfRestoring() throws Exception {
        earlierBackup("secret");
        BtcTools bt = signedIn();
        AcBtcPass p = backupScreen();
        // cancel skips the restore; the new backup then holds this wallet's key under the new
        // password.
        p.cancel(null);
        assertEquals(View.VISIBLE, p.findViewById(org.linphone.R.id.account_username).getVisibility());
        enter(p, "newpass", "newpass");
        assertEquals("created", shadowOf(p).getResultIntent().getStringExtra("result"));
        assertEquals(bt.exportPrivateKey(), CryptoUtil.decryptPass(backup(), "newpass"));
    }

    // ---- W4: a file from another app

    private AcBtcRestore restoreFile(File f, int option) {
        // Opens the restore screen with a file URI, picks the option at the given index in its
        // dialog (0 for a wallet file, 1 for a chain file as used here) and confirms.
        AcBtcRestore r = open(AcBtcRestore.class, new Intent(app, AcBtcRestore.class).setData(Uri.fromFile(f))).get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup g = d.findViewById(org.linphone.R.id.restore_radio_group);
        g.check(g.getChildAt(option).getId());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return r;
    }

    @Test
    public void restoreAWalletOrBlockChainFileOpenedFromAnotherApp() throws Exception {
        // The wallet is open, as it is after sign-in.
        signedIn();
        String me = pref().getString("my_userid", null);
        Wallet other = new Wallet(BtcTools.NETWORK_PARAMETERS);
        File f = new File(app.getCacheDir(), "backup.wallet");
        // An empty wallet on the same network is saved to a cache file for restoring.
        other.saveToFile(f);
        AcBtcRestore r = restoreFile(f, 0);
        assertEquals("Restore successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(r.isFinishing());
        // The next use opens the restored wallet and publishes its address.
        String addr = BtcTools.getInstance(app, new BtcEventHelper()).getWalletAddress();
        assertEquals(other.currentReceiveAddress().toString(), addr);
        ServerReplacement.Client peer = server.client("peer");
        peer.register("380509998877", "Peer");
        waitFor("the address on the server", () -> addr.equals(peer.call("getUser", new JSONObject().put("userId", me))
                .getJSONObject("user").optString("btcAddr")));

        File chain = new File(app.getCacheDir(), "backup.chain");
        java.nio.file.Files.write(chain.toPath(), new byte[]{1, 2, 3});
        restoreFile(chain, 1);
        // The chain file is copied as is: the 3 bytes written land as a 3-byte a_blockchain file.
        assertEquals(3, new File(app.getDir("blockstore", Context.MODE_PRIVATE), "a_blockchain").length());
    }

    // ---- coins received

    @Test
    public void coinsReceivedPostAMessageInTheBitcoinBotChat() throws Exception {
        BtcTools bt = signedIn();
        receive(bt.getWallet(), "0.5");
        waitFor("the message", () -> {
            // 0.5 BTC arriving posts a message with the amount in two decimals to the chat
            // user+i69991017392, sets the balance to 0.50 and posts a notification.
            for (FMessage m : DbHelper.getInstance().getMessages("user+i69991017392", 0))
                if ("New bitcoin transaction: 0.50 BTC".equals(m.getModel().optString("text")))
                    return true;
            return false;
        });
        assertEquals("0.50", bt.getBalance());
        waitFor("the notification", () -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    // ---- pay, sign, notarize, lists: forms of the robot "sender"

    private AcChat robotForm(String cls, String button) throws Exception {
        // The robot is opened from a list that holds it, so it is stored by then.
        Bus.getInstance().post(new GetUserInfoRequest("sender"));
        // The chat opens only after the robot is in the store; the request fetches it and 103 is
        // passed to the lookup as it stands.
        waitFor("the robot", () -> DbHelper.getInstance().findChatUserById("sender", false, 103) != null);
        AcChat c = open(AcChat.class, new Intent(app, AcChat.class).putExtra("extra_chat_id", "user+sender")).get();
        waitFor("the chat", () -> ((ViewGroup) c.findViewById(R.id.rlChatActions)).getChildCount() > 0);
        // The class string picks which form the robot sends; the wait ends once an enabled button
        // with the given label appears.
        Bus.getInstance().post(new SendFormRequest(null, cls, "sender"));
        waitFor("the form", () -> find(root(c), Button.class, button) != null);
        return c;
    }

    private void press(AcChat c, String button) throws Exception {
        find(root(c), Button.class, button).performClick();
        idle();
    }

    private Callable<Boolean> shows(AcChat c, String text) {
        return () -> find(root(c), TextView.class, text) != null;
    }

    @Test
    public void payFromTheSendMoneyForm() throws Exception {
        BtcTools bt = signedIn();
        receive(bt.getWallet(), "0.5");
        // A fresh random key gives a recipient address outside this wallet.
        String to = new ECKey().toAddress(BtcTools.NETWORK_PARAMETERS).toString();
        AcChat c = robotForm(".sendMoney.sender", "Pay");
        find(root(c), EditText.class, "Amount, BTC").setText("0.1");
        find(root(c), EditText.class, "Bitcoin address").setText(to);
        press(c, "Pay");
        // Two transactions: the received 0.5 and the payment.
        waitFor("the payment", () -> bt.getWallet().getTransactions(false).size() == 2);
        Transaction sent = null;
        // The payment is the one whose value to this wallet is negative.
        for (Transaction t : bt.getWallet().getTransactions(false))
            if (t.getValue(bt.getWallet()).isNegative())
                sent = t;
        boolean paid = false;
        for (TransactionOutput o : sent.getOutputs())
            paid |= o.getValue().equals(Coin.parseCoin("0.1")) && to.equals(String.valueOf(o.getAddressFromP2PKHScript(BtcTools.NETWORK_PARAMETERS)));
        assertTrue(paid);
        // The answer text carries the change computed from the same transaction by getAfter, so
        // the expected string follows whatever fee the wallet took.
        String change = BtcTools.getAfter(Coin.parseCoin("0.1"), sent).toFriendlyString();
        waitFor("the answer", shows(c, "Payment sent, change " + change));
    }

    @Test
    public void signFromTheWalletForm() throws Exception {
        BtcTools bt = signedIn();
        AcChat c = robotForm(".wallet.sender", "Sign");
        find(root(c), EditText.class, "Text to sign").setText("order 42");
        press(c, "Sign");
        // Signing the same text again gives the signature the form reports, first element of what
        // sign returns.
        String[] sig = bt.sign("order 42");
        waitFor("the answer", shows(c, "Signature " + sig[0] + " by " + bt.getWalletAddress()));
    }

    @Test
    public void transactionsListedWithAmountAndTimeEachOpeningItsPage() throws Exception {
        BtcTools bt = signedIn();
        Transaction tx = receive(bt.getWallet(), "0.5");
        AcChat c = robotForm(".wallet.sender", "Transactions");
        press(c, "Transactions");
        waitFor("the list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // The list row shows the received amount, and a time that is not empty.
        assertEquals("0.50 BTC", ((TextView) d.findViewById(org.linphone.R.id.txtForceClose)).getText().toString());
        assertFalse(((TextView) d.findViewById(org.linphone.R.id.txtTimeLabel)).getText().toString().isEmpty());
        d.findViewById(org.linphone.R.id.btn_force_close_ok).performClick();
        // Its button opens the transaction's page, addressed by hash.
        assertEquals("https://blockchain.info/tx-index/" + tx.getHashAsString(), shadowOf(c).getNextStartedActivity().getDataString());
    }

    @Test
    public void notarizeAFileFromTheWalletFormAndListIt() throws Exception {
        BtcTools bt = signedIn();
        receive(bt.getWallet(), "0.5");
        File f = new File(app.getFilesDir(), "contract.txt");
        java.nio.file.Files.write(f.toPath(), "terms".getBytes());
        AcChat c = robotForm(".wallet.sender", "Notarize a file");
        press(c, "Notarize a file");
        // Pressing starts the file manager; its result is then delivered by hand with the file
        // path in the path extra.
        Intent pick = shadowOf(c).getNextStartedActivity();
        assertEquals(AcFmanager.class.getName(), pick.getComponent().getClassName());
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", f.getPath()));
        String[] tx = new String[1];
        waitFor("the notarization", () -> {
            // The notarization whose transaction this wallet holds gives the txid.
            for (Notarization n : DbHelper.getInstance().getNotarizations())
                if (bt.getWallet().getTransaction(Sha256Hash.wrap(n.getTxId())) != null)
                    tx[0] = n.getTxId();
            return tx[0] != null;
        });
        waitFor("the answer", shows(c, "contract.txt notarized in " + tx[0]));
        byte[] data = null;
        for (TransactionOutput o : bt.getWallet().getTransaction(Sha256Hash.wrap(tx[0])).getOutputs())
            if (o.getScriptPubKey().isOpReturn())
                data = o.getScriptPubKey().getChunks().get(1).data;
        assertArrayEquals(Sha256Hash.hash("terms".getBytes()), data);

        press(c, "Notarized files");
        waitFor("the list", () -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "contract.txt") != null);
        // The listed file's link opens the same transaction page.
        ShadowDialog.getLatestDialog().findViewById(org.linphone.R.id.link_blockchain).performClick();
        assertEquals("https://blockchain.info/tx-index/" + tx[0], shadowOf(c).getNextStartedActivity().getDataString());
    }

    // ---- sync and the mends

    @Test
    public void syncStartsThePeerGroupAndStaysUnsyncedWithNoPeers() throws Exception {
        BtcTools bt = signedIn();
        // With no peers reachable the sync runs but never completes.
        waitFor("the sync", bt::isSyncRunning);
        assertFalse(bt.isSynced());
    }

    @Test
    public void aFreshWalletStartsItsChainFromTheCheckpoints() throws Exception {
        final boolean[] read = new boolean[1];
        // The wrapper records any call to getAssets; a fresh wallet reads its checkpoints from the
        // app's assets, so the flag turns true.
        BtcTools.getInstance(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                read[0] = true;
                return super.getAssets();
            }
        }, null);
        assertTrue(read[0]);
    }

    @Test
    public void aPendingPaymentIsListedWithNoConfirmations() throws Exception {
        // Opened directly with a null listener, without signing in.
        BtcTools bt = BtcTools.getInstance(app, null);
        receive(bt.getWallet(), "0.5");
        BtcTransaction t = bt.getTransactions().get(0);
        // confirms is private, so it is read by reflection; the pending transaction has 0.
        Field f = BtcTransaction.class.getDeclaredField("confirms");
        f.setAccessible(true);
        assertEquals(0, f.getInt(t));
    }
}
