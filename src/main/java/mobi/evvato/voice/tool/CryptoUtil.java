package mobi.evvato.voice.tool;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;

/**
 * Byte-level helpers of the ECIES scheme in BtcCrypter (AES-256-CBC output is iv followed by the
 * ciphertext) and the string-level AES used for group chat keys and the wallet backup. Strings are
 * Base64 without line breaks.
 */
public class CryptoUtil {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] hmacSha256(byte[] data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    public static byte[] slice(byte[] a, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }

    /**
     * SHA-512 of the 32-byte x-coordinate of pub * priv: kE is bytes 0-31, kM bytes 32-63.
     */
    public static byte[] kEkM(ECPublicKey pub, ECPrivateKey priv) throws GeneralSecurityException {
        byte[] x = pub.getQ().multiply(priv.getD()).normalize().getAffineXCoord().getEncoded();
        return MessageDigest.getInstance("SHA-512").digest(x);
    }

    public static byte[] encryptAesCBC(byte[] key, byte[] iv, byte[] plain) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return concatByteArrays(iv, c.doFinal(plain));
    }

    /**
     * The first 16 bytes are the iv.
     */
    public static byte[] decryptAesCBC(byte[] key, byte[] ivAndCipher) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndCipher, 0, 16));
        return c.doFinal(ivAndCipher, 16, ivAndCipher.length - 16);
    }

    public static byte[] concatByteArrays(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts)
            len += p.length;
        byte[] r = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, pos, p.length);
            pos += p.length;
        }
        return r;
    }

    /**
     * 32 random bytes, Base64.
     */
    public static String getRandomAesKey() {
        return Base64.encodeToString(randomBytes(32), Base64.NO_WRAP);
    }

    /**
     * Base64 of iv and ciphertext, with a fresh random iv.
     */
    public static String encryptAes(String key, String plain) throws Exception {
        byte[] k = Base64.decode(key, Base64.NO_WRAP);
        return Base64.encodeToString(encryptAesCBC(k, randomBytes(16), plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decryptAes(String key, String cipher) throws Exception {
        byte[] k = Base64.decode(key, Base64.NO_WRAP);
        return new String(decryptAesCBC(k, Base64.decode(cipher, Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * Base64 of salt (16 bytes), iv and ciphertext, and an HMAC-SHA256 tag over all of these. The
     * AES and HMAC keys are the two halves of PBKDF2 (HMAC-SHA1, 10000 rounds) of the password.
     */
    public static String encryptPass(String plain, String password) throws Exception {
        byte[] salt = randomBytes(16);
        byte[] keys = passKeys(password, salt);
        byte[] body = concatByteArrays(salt, encryptAesCBC(slice(keys, 0, 32), randomBytes(16), plain.getBytes("UTF-8")));
        return Base64.encodeToString(concatByteArrays(body, hmacSha256(body, slice(keys, 32, 64))), Base64.NO_WRAP);
    }

    /**
     * Throws when the password is wrong or the data was changed.
     */
    public static String decryptPass(String enc, String password) throws Exception {
        byte[] all = Base64.decode(enc, Base64.NO_WRAP);
        byte[] body = slice(all, 0, all.length - 32);
        byte[] keys = passKeys(password, slice(body, 0, 16));
        if (!MessageDigest.isEqual(slice(all, all.length - 32, all.length), hmacSha256(body, slice(keys, 32, 64))))
            throw new GeneralSecurityException("wrong password");
        return new String(decryptAesCBC(slice(keys, 0, 32), slice(body, 16, body.length)), "UTF-8");
    }

    private static byte[] passKeys(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 512);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
