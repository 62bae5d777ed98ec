/*
 * Encrypts and decrypts text for the store server. Both directions go through crypt with the same
 * fixed key, UTF-8 for the plain text and Base64 for the ciphertext. Null input returns null
 * without touching the cipher.
 */
package com.dalvino.downloader.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 商店服务器协议的DES加解密：DES/ECB/PKCS5Padding，密文为Base64文本
 */
public class DesCipher {

    // 占位密钥（DES取前8字节），商店服务器用同一个
    private static final String DES_KEY_PLACEHOLDER = "DES_KEY_PLACEHOLDER";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String text) {
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside it.
        return text == null ? null : Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        return text == null ? null : new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.DEFAULT)), UTF8);
    }

    private static byte[] crypt(int mode, byte[] input) {
        try {
            // A new Cipher is made on every call, so no cipher state is shared between calls or
            // threads.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY_PLACEHOLDER.getBytes(UTF8))));
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Any failure, such as bad Base64, wrong padding or corrupted ciphertext, surfaces as
            // an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
