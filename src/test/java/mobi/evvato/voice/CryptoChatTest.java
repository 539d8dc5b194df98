/*
 * Tests end-to-end encryption of direct messages with Bob, using ChatSupport's helpers. When Bob
 * has a message key, the inbound message shows decrypted with a lock and the outbound reply goes
 * out as ciphertext that decrypts with the given pkey. When a chat is marked encrypted but Bob has
 * no key, the send ends in a failing status instead of going out in plain text.
 */
package mobi.evvato.voice;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.tool.BtcCrypter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Encrypted p2p messages (MsgCryptFacade) between this device and Bob. */
public class CryptoChatTest extends ChatSupport {

    @Test
    public void aMessageToAContactWithAKeyGoesOutEncryptedAndShowsDecrypted() throws Exception {
        meetBob();
        // Bob's device plays the other key holder with this device's own key pair: his msgKey is this device's key.
        BtcCrypter bc = new BtcCrypter(app);
        String key = bc.getMyRootPubKey();
        bob.call("setSelf", new JSONObject().put("msgKey", key));
        bob.call("send", new JSONObject().put("class", "text.routerobot.sender").put("chatId", "user+" + me).put("model",
                new JSONObject().put("text", bc.encrypt(bc.pubKeyFromString(key), "secret")).put("encrypted", true).put("pkey", key)));
        AcChat a = openChat("user+" + bobId);
        // The message shows as plain text, with the lock icon marking it as encrypted.
        waitFor("the message", () -> "secret".equals(text(boundLast(list(a)))));
        assertEquals(View.VISIBLE, boundLast(list(a)).findViewById(R.id.lock).getVisibility());
        send(a, "reply");
        // Reads the reply as Bob's client received it.
        JSONObject m = bobGets("text.routerobot.sender").getJSONObject("model");
        assertTrue(m.getBoolean("encrypted"));
        assertTrue(!"reply".equals(m.getString("text")));
        // The ciphertext decrypts back to "reply" with the pkey it carries.
        assertEquals("reply", bc.decrypt(bc.pubKeyFromString(m.getString("pkey")), m.getString("text")));
    }

    @Test
    public void aMessageThatCannotBeEncryptedInAnEncryptedChatFailsInsteadOfGoingOutPlain() throws Exception {
        meetBob();
        // The chat is marked encrypted, but Bob has published no key.
        pref().edit().putStringSet("encrypted_chats", Collections.singleton("user+" + bobId)).commit();
        send(openChat("user+" + bobId), "plain");
        // status() returns 0 until the message is stored, so this waits for the send to finish
        // either way.
        waitFor("the send settled", () -> status("plain") > 0);
        assertEquals(5, status("plain"));
    }

    /**
     * Returns the status of the first message in Bob's direct chat whose text matches, or 0 if
     * there is none yet.
     */
    private int status(String text) {
        for (FMessage m : db().getMessages("user+" + bobId, 0))
            if (text.equals(m.getModel().optString("text")))
                return m.getStatus();
        return 0;
    }
}
