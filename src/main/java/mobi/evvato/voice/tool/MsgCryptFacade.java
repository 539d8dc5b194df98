/*
 * Encrypts outgoing and decrypts incoming chat message text. One-to-one chats, whose ids start
 * with "user+", use BtcCrypter public-key encryption, and group chats use a per-dialog AES key
 * kept in DbHelper. The set of encrypted chat ids lives in shared preferences under
 * "encrypted_chats": tryEncrypt reads it to decide whether to encrypt, and tryDecrypt adds a chat
 * to it after decrypting a message. initEncryptGroupChat creates or clears a group's AES key and
 * posts the encrypted key copies on the Bus.
 */
package mobi.evvato.voice.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.EncryptGroupRequest;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.FMessage;

import org.json.JSONObject;

public class MsgCryptFacade {
    private Context ctx;
    private SharedPreferences pref;


    public MsgCryptFacade(Context ctx) {
        this.ctx = ctx;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Enabling makes a random AES key and encrypts a copy for each member with a non-empty message
     * key; members without a key, or whose encryption fails, are left out of the pool. The own
     * copy uses the own root public key under "my_userid". Disabling stores an empty dialog key
     * and posts an empty pool. Any other failure is tracked and nothing is posted.
     */
    public void initEncryptGroupChat(String chatId, List<ChatMember> chatMembers, boolean enable) {
            try {
                JSONObject keyPool = new JSONObject();
                DbHelper db=DbHelper.getInstance();
                if (enable) {
                    String chatKey = CryptoUtil.getRandomAesKey();

                    BtcCrypter bc = new BtcCrypter(ctx);
                    for (ChatMember cm : chatMembers) {
                        String userid = cm.getUserId();
                        ChatUser user = db.findChatUserById(userid, false, 103);
                        String msgKey = user != null ? user.getMsgKey() : null;
                        if (msgKey != null && !msgKey.isEmpty()) {
                            String encrypted = null;
                            try {
                                encrypted = bc.encrypt(bc.pubKeyFromString(msgKey), chatKey);
                            } catch (Exception e) {
                                App.track(e);
                            }
                            if (encrypted != null) {
                                keyPool.put(userid, encrypted);
                            }
                        }
                    }
                    String myUid = pref.getString("my_userid", null);
                    if (myUid != null) {
                        String encrypted = bc.encrypt(bc.pubKeyFromString(bc.getMyRootPubKey()), chatKey);
                        keyPool.put(myUid, encrypted);
                    }
                    db.setDialogKey(chatId, chatKey);
                } else {
                    db.setDialogKey(chatId, "");
                }
                Bus.getInstance().post(new EncryptGroupRequest(enable, chatId, keyPool));
            } catch (Exception e) {
                App.track(e);
            }
    }

    /**
     * Returns the text to send: unchanged for chats not in the encrypted set, otherwise
     * ciphertext. A direct chat encrypts for the peer's message key and attaches the own root
     * public key to the message; a group chat uses the stored dialog key. A missing user or empty
     * key becomes an IllegalStateException.
     */
    public String tryEncrypt(FMessage msg) {
        String msgText = msg.getModel().optString("text");
        Set<String> set=pref.getStringSet("encrypted_chats",new HashSet<String>());
        if (set.contains(msg.getChatId())) {
            App.log("try enCRYPT message");

            try {
                DbHelper db = DbHelper.getInstance();
                BtcCrypter btcCrypter = new BtcCrypter(ctx);
                if (msg.getChatId().startsWith("user+")) {
                    String userId = msg.getChatId().substring("user+".length());
                    ChatUser chatUser = db.findChatUserById(userId, false, 103);
                    String pKey = chatUser.getMsgKey();
                    if (pKey == null || pKey.length() == 0) throw new Exception("empty key");
                    msgText = btcCrypter.encrypt(btcCrypter.pubKeyFromString(pKey), msgText);
                    msg.setPkey(btcCrypter.getMyRootPubKey());
                } else {
                    String chatKey = db.getDialogKey(msg.getChatId());
                    msgText = CryptoUtil.encryptAes(chatKey, msgText);
                }
                msg.setEncrypted(true);
            } catch (Exception e) {
                // The text is not sent in clear in an encrypted chat: the send fails instead.
                throw new IllegalStateException("not encrypted", e);
            }
        }else App.log("enCRYPT message not need");
        return msgText;
    }

    /**
     * For a direct chat the key comes from getOppoPubKey, which is told whether the sender is this
     * user. A result equal to the ciphertext, ignoring case, counts as a failure. On any failure
     * the error is tracked and the message is returned with its text unchanged.
     */
    public FMessage tryDecrypt(JSONObject model, FMessage msg) {
        if (msg.isEncrypted()) {
            DbHelper db= DbHelper.getInstance();
            String key;
            try {
                if (msg.getChatId().startsWith("user+")) {
                    String pKey = db.getOppoPubKey(model,msg.getChatId(), ChatUser.USER_ID_MY.equals(msg.getFrom()));
                    if (pKey == null || pKey.length() == 0) throw new Exception("empty key");
                    BtcCrypter btcCrypter = new BtcCrypter(ctx);
                    String text = btcCrypter.decrypt(btcCrypter.pubKeyFromString(pKey), model.optString("text"));
                    if(text!=null && !text.equalsIgnoreCase(model.optString("text"))){
                        model.put("text", text);
                        msg.setModel(model);
                    }else throw new Exception("not decoded");
                } else {
                    key = db.getDialogKey(msg.getChatId());
                    String msgText=CryptoUtil.decryptAes(key, model.optString("text"));
                    model.put("text", msgText);
                    msg.setModel(model);
                }
                // The set is copied because the one returned by getStringSet must not be modified
                // in place.
                Set<String> set = new HashSet<String>(pref.getStringSet("encrypted_chats", new HashSet<String>()));
                if (!set.contains(msg.getChatId())) {
                    set.add(msg.getChatId());
                    App.log("senderKey: chat "+msg.getChatId()+" set encrypted by msg");
                    pref.edit().putStringSet("encrypted_chats", set).apply();
                }
                msg.setEncrypted(true);
            } catch (Exception e) {
                App.track(e);
            }
        }
        return msg;
    }
}
