/*
 * Singleton that hashes a string's UTF-8 bytes with MD5 and returns lowercase hex.
 */
package com.dalsaria.euthenia.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public final class Md5Util {
    private static final Md5Util INSTANCE = new Md5Util();

    private Md5Util() {
    }

    public static Md5Util getInstance() {
        return INSTANCE;
    }

    /**
     * @return 32 位小写十六进制摘要
     */
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed with two digits, so the 16 digest
                // bytes always give 32 characters; 0x05 becomes 05.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide MD5, so this path is not expected; the
            // checked exception is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
