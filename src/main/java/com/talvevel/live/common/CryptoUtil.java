/*
 * Turns a string into the lowercase hex form of its MD5 digest; ConfigKeeper uses this to match
 * cached file names.
 */
package com.talvevel.live.common;

import java.security.MessageDigest;

public class CryptoUtil {
    private static final String UTF8 = "UTF-8";
    private static final String MD5 = "MD5";

    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Hashes the UTF-8 bytes and writes each of the 16 digest bytes as two hex characters, high
     * nibble first, giving 32 characters. Any exception, including one from a null argument, is
     * rethrown as a RuntimeException.
     */
    public static String getMD5String(String dataToBeMessageDigest) {
        try {
            MessageDigest m = MessageDigest.getInstance(MD5);
            m.update(dataToBeMessageDigest.getBytes(UTF8));
            byte[] digest = m.digest();
            char[] hexChars = new char[digest.length * 2];
            int v;
            for (int j = 0; j < digest.length; j++) {
                // Masking with 0xFF undoes sign extension so v is 0 to 255; for example, byte -93
                // becomes 163, which is 0xA3 and is written as "a3".
                v = digest[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
