package com.dalsaria.euthenia.util;

/**
 * 地址工具
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * @return 去掉首尾空白的地址,没有协议时补上 http://
     */
    public static String format(String url) {
        String trimmed = url.trim();
        return trimmed.contains("://") ? trimmed : "http://" + trimmed;
    }
}
