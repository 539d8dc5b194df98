/*
 * Tests end-to-end message encryption between this device and a peer client of the replacement
 * server. twoUsers() creates the peer's key pair first, then imports a fresh wallet here, signs
 * in, publishes this device's root public key, and waits until the peer, having written first, is
 * stored locally with its own key. group() adds a group that the peer opens. The tests check that
 * texts encrypted by either side decrypt on the other, that a group chat key reaches members
 * encrypted while one unknown member does not block the rest, that a peer's new key replaces the
 * one here, and that a key packet without a key clears the encrypted mark in the preferences file
 * on disk.
 */
package mobi.evvato.voice;

import com.evvato.server.ServerReplacement;

import org.bitcoinj.core.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.SetMySelfRequest;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.tool.BtcCrypter;
import mobi.evvato.voice.tool.CryptoUtil;
import mobi.evvato.voice.tool.MsgCryptFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Message keys: texts and group chat keys encrypted for a user's wallet root key. */
public class MsgKeysTest extends AppTestBase {

    /**
     * Created before the wallet import. The tests treat it as the peer's key pair, distinct from
     * the one a new BtcCrypter gives after the import.
     */
    private BtcCrypter peerKeys;
    private ServerReplacement.Client peer;
    private String me, peerId, myKey;

    /**
     * The peer's keys come from a wallet of its own; this device then gets a fresh one, signs in and
     * publishes its key. The peer writes first, so it is known here with its key.
     */
    private void twoUsers() throws Exception {
        peerKeys = new BtcCrypter(app);
        WalletTest.running().importPrivateKey(app, Utils.join(WalletTest.mnemonic()), null);
        me = signIn("380501112233");
        myKey = new BtcCrypter(app).getMyRootPubKey();
        SetMySelfRequest keys = new SetMySelfRequest();
        keys.setMsgKey(myKey);
        // Publishing this device's key lets the peer encrypt texts and chat keys for it.
        Bus.getInstance().post(keys);
        peer = server.client("peer");
        peerId = peer.register("380509998877", "Peer");
        peer.call("setSelf", new JSONObject().put("msgKey", peerKeys.getMyRootPubKey()));
        peer.sendText("user+" + me, "hi");
        waitFor("the peer's key", () -> DbHelper.getInstance().findChatUserById(peerId, false, 103) != null
                && peerKeys.getMyRootPubKey().equals(DbHelper.getInstance().findChatUserById(peerId, false, 103).getMsgKey()));
    }

    /** Signs both users in and lets the peer open a group with me; waits until it is stored here. */
    private String group() throws Exception {
        twoUsers();
        // The server answers with the chat id of the new group.
        String group = peer.call("addToChat", new JSONObject().put("chatId", "user+" + me)
                .put("userIds", new JSONArray())).getString("chatId");
        waitFor("the group", () -> DbHelper.getInstance().findDialog(group, false, false) != null);
        return group;
    }

    private JSONObject peerGot(String cls) throws Exception {
        // A one-slot array lets the lambda hand back the packet it found.
        JSONObject[] got = new JSONObject[1];
        waitFor(cls, () -> {
            for (JSONObject p : peer.packets())
                if (cls.equals(p.optString("class")))
                    got[0] = p;
            return got[0] != null;
        });
        return got[0];
    }

    @Test
    public void encryptedTextsRoundTripBetweenTwoKeyPairs() throws Exception {
        twoUsers();
        // encrypt and decrypt each take the other side's public key, so each direction pairs one
        // side's private key with the other's public key.
        String enc = peerKeys.encrypt(peerKeys.pubKeyFromString(myKey), "meet at ten");
        peer.call("send", new JSONObject().put("class", "text.routerobot.sender").put("chatId", "user+" + me)
                .put("model", new JSONObject().put("text", enc).put("encrypted", true).put("pkey", peerKeys.getMyRootPubKey())));
        // The plain text showing up among the stored messages proves that the text was decrypted
        // on receipt.
        waitFor("the text read", () -> {
            for (FMessage m : DbHelper.getInstance().getMessages("user+" + peerId, 0))
                if ("meet at ten".equals(m.getModel().optString("text")))
                    return true;
            return false;
        });

        BtcCrypter mine = new BtcCrypter(app);
        String back = mine.encrypt(mine.pubKeyFromString(peerKeys.getMyRootPubKey()), "ok");
        assertEquals("ok", peerKeys.decrypt(peerKeys.pubKeyFromString(myKey), back));
    }

    @Test
    public void groupChatKeyReachesTheMembers() throws Exception {
        String group = group();
        peer.packets();
        // The facade creates a chat key, stores it for the dialog and sends it encrypted to each
        // listed member.
        new MsgCryptFacade(app).initEncryptGroupChat(group, Collections.singletonList(new ChatMember(peerId, "user")), true);
        JSONObject model = peerGot(".keyChat.sender").getJSONObject("model");
        String chatKey = DbHelper.getInstance().getDialogKey(group);
        // The peer decrypts with the sender key carried in the packet, and the result must equal
        // the key stored here.
        assertEquals(chatKey, peerKeys.decrypt(peerKeys.pubKeyFromString(model.getString("senderKey")), model.getString("encrKey")));

        // The peer's new key, sent the same way, is taken in here.
        String newKey = CryptoUtil.getRandomAesKey();
        String forMe = peerKeys.encrypt(peerKeys.pubKeyFromString(myKey), newKey);
        // keyPool maps each user id to the key encrypted for that user, and enable turns
        // encryption on.
        peer.call("chatKey", new JSONObject().put("chatId", group).put("enable", true).put("keyPool", new JSONObject().put(me, forMe)));
        waitFor("the peer's key", () -> newKey.equals(DbHelper.getInstance().getDialogKey(group)));
        // Taking in the key also adds the chat id to the encrypted_chats string set in
        // preferences.
        assertTrue(pref().getStringSet("encrypted_chats", new HashSet<String>()).contains(group));
    }

    @Test
    public void aMemberUnknownHereDoesNotStopTheGroupKeyForTheOthers() throws Exception {
        String group = group();
        String carol = server.client("carol").register("380507776655", "Carol");
        // The other member is registered on the server but was never stored here, so no key for
        // that member is known. That member is listed first, so the peer is handled after the
        // failure.
        new MsgCryptFacade(app).initEncryptGroupChat(group, Arrays.asList(new ChatMember(carol, "user"), new ChatMember(peerId, "user")), true);
        JSONObject model = peerGot(".keyChat.sender").getJSONObject("model");
        assertEquals(DbHelper.getInstance().getDialogKey(group), peerKeys.decrypt(peerKeys.pubKeyFromString(model.getString("senderKey")), model.getString("encrKey")));
    }

    /** A key packet without a key marks the chat plain again, and the preferences file a restart reads says so too. */
    @Test
    public void aChatMarkedPlainByItsKeyPacketStaysPlainAfterARestart() throws Exception {
        String group = group();
        String forMe = peerKeys.encrypt(peerKeys.pubKeyFromString(myKey), CryptoUtil.getRandomAesKey());
        // Even without enable, a packet carrying a key marks the chat encrypted, as the wait below
        // expects.
        peer.call("chatKey", new JSONObject().put("chatId", group).put("keyPool", new JSONObject().put(me, forMe)));
        waitFor("encrypted", () -> pref().getStringSet("encrypted_chats", new HashSet<String>()).contains(group));
        peer.call("chatKey", new JSONObject().put("chatId", group));
        waitFor("plain", () -> !pref().getStringSet("encrypted_chats", new HashSet<String>()).contains(group));
        // Waits for pending asynchronous preference writes, so the file on disk is current.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        File f = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        // A fresh SharedPreferencesImpl on the same file reads it as a restarted app would,
        // instead of reusing the cached instance.
        android.content.SharedPreferences read = (android.content.SharedPreferences) ReflectionHelpers.<Object>callConstructor(
                Class.forName("android.app.SharedPreferencesImpl"), ClassParameter.from(File.class, f), ClassParameter.from(int.class, 0));
        assertFalse(read.getStringSet("encrypted_chats", new HashSet<String>()).contains(group));
    }
}
