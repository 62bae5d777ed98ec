/*
 * Ad kinds, each with an int code. DalsariaAdInfoNetEntity's adType field holds one of these
 * codes.
 */
package com.dalsaria.euthenia.core.ad.base;

/**
 * 广告类型
 */
public enum AdType {
    SPLASH(1),
    VIDEO_PRE(2),
    VIDEO_PAUSE(3);

    private final int code;

    AdType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
