package app.support;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Decrypts a legacy stored password with an AES key derived from the given key string.
 */
public class TextEncryptor {

    public String decrypt(String key, String text) throws Exception {
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")), 16);
        return AesCipher.decrypt(text, aesKey);
    }
}
