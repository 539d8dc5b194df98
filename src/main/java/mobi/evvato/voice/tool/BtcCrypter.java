/*
 * Encrypts and decrypts short text messages between this wallet and a peer on the secp256k1 curve,
 * keyed by the master key derived from the wallet's seed. The constructor loads the wallet through
 * BtcTools and registers the Bouncy Castle provider. getMyRootPubKey exports this side's public
 * key as Base58, and pubKeyFromString turns a peer's Base58 key back into a key object. encrypt
 * and decrypt both get a 64-byte block from CryptoUtil.kEkM using the peer's public key and this
 * private key. They use its first 32 bytes as the AES-CBC key and the next 32 for an HMAC-SHA256
 * tag cut to 4 bytes, and they exchange Base58 text of the ciphertext followed by the tag.
 */
package mobi.evvato.voice.tool;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;

import mobi.evvato.voice.App;
import mobi.evvato.voice.listeners.BtcEventHelper;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.wallet.DeterministicSeed;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.JCEECPrivateKey;
import org.spongycastle.jce.provider.JCEECPublicKey;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;

public class BtcCrypter {
    private Wallet wallet;

    /**
     * Security.addProvider returns -1 and changes nothing if a provider with the same name is
     * already installed, so building several instances adds it only once.
     */
    public BtcCrypter(Context ctx) throws Exception {
        BtcEventHelper helper = new BtcEventHelper();
        BtcTools btcTools = BtcTools.getInstance(ctx, helper);
        wallet = btcTools.getWallet();
        Security.addProvider(new BouncyCastleProvider());
    }

    public String getMyRootPubKey(){
        DeterministicKey rootKey = getMyRootKey();
        String pubKeyStr = null;
        if (rootKey != null) {
            byte[] pubKey = rootKey.getPubKey();
            // log pub_key
            pubKeyStr = Base58.encode(pubKey);
            App.log("selfinfo: pub_key " + pubKeyStr);
        }
        return pubKeyStr;
    }

    /**
     * Derives the master key straight from the seed bytes, with no child derivation. It returns
     * null when the keychain has no seed or no seed bytes, and getMyRootPubKey and getMyPrivateKey
     * then return null too.
     */
    private DeterministicKey getMyRootKey(){
        DeterministicSeed seed = wallet.getActiveKeychain().getSeed();
        DeterministicKey rootKey = null;
        if (seed != null && seed.getSeedBytes() != null){
            rootKey = HDKeyDerivation.createMasterPrivateKey(seed.getSeedBytes());
        }
        return rootKey;
    }

    /**
     * The reverse of getMyRootPubKey: it decodes the Base58 bytes as a point on secp256k1. Any
     * failure, such as bad Base58 or bytes that are not a valid point, is printed and yields null.
     */
    public ECPublicKey pubKeyFromString(String remotePubKey) {
        JCEECPublicKey pubKey = null;
        try{
            ECDomainParameters dParams = getDParams();
            ECPublicKeyParameters domain = new ECPublicKeyParameters(dParams.getCurve().decodePoint(Base58.decode(remotePubKey)), dParams);
            ECNamedCurveSpec bcSpec = new ECNamedCurveSpec("secp256k1", dParams.getCurve(), dParams.getG(), dParams.getN(), dParams.getH());
            pubKey = new JCEECPublicKey("ECIES", domain, bcSpec);
        }catch (Exception e){
            e.printStackTrace();
        }
        return pubKey;
    }

    /**
     * Needs a seeded wallet, because the private key is used directly.
     */
    public String encrypt(ECPublicKey remotePublicKey, String data) throws Exception {
        ECPrivateKey privateKey = getMyPrivateKey();

        byte[] clearBytes = data.getBytes("ASCII"); // hmac-sha256, calculate from cleartext
        // The IV is the first 16 bytes of an HMAC-SHA256 over the message, keyed with the encoded
        // private key, so it depends on both.
        byte[] iv = CryptoUtil.hmacSha256(clearBytes, privateKey.getEncoded());
        byte[] ivbuf = CryptoUtil.slice(iv, 0, 16);

        byte[] Kenc_Kmac = CryptoUtil.kEkM(remotePublicKey, privateKey);
        byte[] ke = CryptoUtil.slice(Kenc_Kmac, 0, 32);
        byte[] km = CryptoUtil.slice(Kenc_Kmac, 32, 64);

        byte[] cipherTextBytes = CryptoUtil.encryptAesCBC(ke, ivbuf, data.getBytes());

        // Only 4 tag bytes are kept, matching the fixed 4-byte split in decrypt.
        byte[] tag = CryptoUtil.slice(CryptoUtil.hmacSha256(cipherTextBytes, km), 0, 4); //tag = hmac256[km](cipherText);
        byte[][] encbuf = {cipherTextBytes, tag};
        byte[] encBytes = CryptoUtil.concatByteArrays(encbuf);
        return Base58.encode(encBytes);
    }
    public String decrypt(ECPublicKey remotePublicKey, String enc) throws Exception {
        ECPrivateKey privateKey = getMyPrivateKey();
        byte[] encbuf = Base58.decode(enc);
        // The last 4 bytes are the tag written by encrypt; the rest is ciphertext.
        byte[] cipherText = CryptoUtil.slice(encbuf, 0, encbuf.length - 4);
        byte[] tag = CryptoUtil.slice(encbuf, encbuf.length - 4, encbuf.length);

        // derive ke and km
        byte[] Kenc_Kmac = CryptoUtil.kEkM(remotePublicKey, privateKey);
        byte[] ke = CryptoUtil.slice(Kenc_Kmac, 0, 32);
        byte[] km = CryptoUtil.slice(Kenc_Kmac, 32, 64);

        //calc tag & compare expectedTag & signature
        byte[] expectedTag = CryptoUtil.slice(CryptoUtil.hmacSha256(cipherText, km), 0, 4);
        // MessageDigest.isEqual compares in constant time; a mismatch throws before any decryption
        // is attempted.
        if (!MessageDigest.isEqual(tag, expectedTag)) {
            throw new Exception("Invalid checksum");
        }

        // decrypt message
        byte[] decryptedTextBytes = CryptoUtil.decryptAesCBC(ke, cipherText);


        return new String(decryptedTextBytes);
    }

    public ECPrivateKey getMyPrivateKey() throws Exception {
        DeterministicKey rootKey = getMyRootKey();
        JCEECPrivateKey privKey = null;
        if (rootKey != null) {
            BigInteger priv_key = rootKey.getPrivKey();

            ECDomainParameters dParams = getDParams();
            // Wraps the root key's private scalar with secp256k1 curve, generator and order; this
            // spec does not include the cofactor.
            ECPrivateKeySpec privkey_e_spec = new ECPrivateKeySpec(priv_key, new ECParameterSpec(dParams.getCurve(), dParams.getG(), dParams.getN()));
            privKey = new JCEECPrivateKey("ECIES", privkey_e_spec);
        }
        return privKey;
    }

    /**
     * Looks up secp256k1 again on every call.
     */
    private ECDomainParameters getDParams(){
        ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec("secp256k1");
        return new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH());
    }


}
