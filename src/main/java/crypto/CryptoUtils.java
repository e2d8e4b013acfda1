package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the files the server encrypts for one customer, such as the virus signatures (data.dat):
 * Base64 text of a 12-byte IV followed by the AES/GCM ciphertext and its 128-bit tag, under the
 * SHA-256 of the key text (the customer id).
 */
public final class CryptoUtils {
    /**
     * Returns the plain UTF-8 text; throws when the data is not in that format or does not open
     * with that key.
     */
    public static String decrypt(String data, String key) throws Exception {
        byte[] bytes = Base64.decode(data.trim(), Base64.DEFAULT);
        if (bytes.length < 12) {
            throw new IllegalArgumentException("not an encrypted file");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)), StandardCharsets.UTF_8);
    }
}
