/*
 * Display styles with codes 1 and 2, which AdCommon's styleType refers to.
 */
package com.dalsaria.euthenia.core.view.ad;

/**
 * 广告展示样式
 */
public enum AdStyle {
    SPLASH(1),
    SCREEN_SAVER(2);

    private final int code;

    AdStyle(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
