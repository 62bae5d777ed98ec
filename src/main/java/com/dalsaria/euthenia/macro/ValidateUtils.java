package com.dalsaria.euthenia.macro;

/**
 * 加密参数中的校验值
 */
public final class ValidateUtils {
    private ValidateUtils() {
    }

    /**
     * @return 当前时间戳(毫秒),服务端据此校验请求时效
     */
    public static String getValidate() {
        // Example: a clock reading of 1000 ms gives "1000". Changing the device clock shifts this
        // value.
        return String.valueOf(System.currentTimeMillis());
    }
}
