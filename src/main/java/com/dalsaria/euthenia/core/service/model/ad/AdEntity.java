/*
 * Ad as used by the style views. Both style and its value may be null.
 */
package com.dalsaria.euthenia.core.service.model.ad;

/**
 * 广告样式视图使用的广告
 */
public class AdEntity {
    private Style style;

    public Style getStyle() {
        return style;
    }

    /**
     * 样式值
     */
    public static class Style {
        private Integer value;

        /**
         * Example: with value null, getIntValue(-1) returns -1.
         */
        public int getIntValue(int defaultValue) {
            return value == null ? defaultValue : value;
        }
    }
}
