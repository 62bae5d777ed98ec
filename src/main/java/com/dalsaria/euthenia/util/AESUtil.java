package com.dalsaria.euthenia.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密(ECB、PKCS5 填充),结果以 Base64 输出
 */
public final class AESUtil {
    private AESUtil() {
    }

    /**
     * @param key  16、24 或 32 字节的密钥
     * @param text 明文
     * @return Base64 密文
     */
    public static String encrypt(byte[] key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
    }
}
