/*
 * Ad info read from a response. Nullable fields are read through getters that fall back to a
 * caller-supplied default.
 */
package com.dalsaria.euthenia.core.source.entity.ad;

import java.util.List;

/**
 * 广告信息
 */
public class DalsariaAdInfoNetEntity {
    /**
     * Null when the response has no content list.
     */
    private List<DalsariaAdContentNetEntity> contentList;
    /**
     * 展示秒数
     */
    private Integer second;
    /**
     * 广告类型,见 {@link com.dalsaria.euthenia.core.ad.base.AdType}
     */
    private int adType;
    private Boolean splashTipVisible;

    public List<DalsariaAdContentNetEntity> getContentList() {
        return contentList;
    }

    public int getSecond(int defaultValue) {
        return second == null ? defaultValue : second;
    }

    /**
     * A primitive, so an absent value reads as 0, which matches none of the AdType codes 1 to 3.
     */
    public int getAdType() {
        return adType;
    }

    /**
     * Example: with the flag absent, isSplashTipVisible(true) returns true.
     */
    public boolean isSplashTipVisible(boolean defaultValue) {
        return splashTipVisible == null ? defaultValue : splashTipVisible;
    }
}
