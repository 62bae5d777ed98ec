/*
 * Computes MD5 digests of strings and returns them as text.
 */
package com.dalvino.downloader.util;

import java.security.MessageDigest;

public class Md5Util {

    // 字符串（UTF-8）的md5，小写十六进制
    public static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Masking with 0xff together with %02x gives two digits per byte. For example, -1
                // becomes ff and 10 becomes 0a, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
