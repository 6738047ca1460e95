/*
 * Hashes text to a lowercase hex MD5 string.
 */
package org.cocos2dx.javascript;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /** The MD5 of the text's UTF-8 bytes as 32 lowercase hex characters. */
    public static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff maps each byte to 0 to 255, so byte -1 becomes ff; every byte
                // gives two characters, 32 in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
