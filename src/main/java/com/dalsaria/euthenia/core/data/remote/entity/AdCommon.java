/*
 * Ad attributes shared by every ad. Nullable fields are read through getters that return a
 * caller-supplied fallback when the value is absent.
 */
package com.dalsaria.euthenia.core.data.remote.entity;

/**
 * 广告的公共属性
 */
public class AdCommon {
    /**
     * 样式,见 {@link com.dalsaria.euthenia.core.view.ad.AdStyle}
     */
    private Integer styleType;
    private Boolean clickable;
    private String jumpUrl;
    /**
     * A primitive, so an absent value reads as 0 and this getter has no fallback.
     */
    private int jumpType;
    /**
     * 展示时长(毫秒)
     */
    private Integer duration;
    /**
     * 延迟(毫秒)
     */
    private Integer delay;

    public Integer getStyleType() {
        return styleType;
    }

    /**
     * Example: with clickable null, isClickable(true) returns true; with clickable false it
     * returns false whatever the default is.
     */
    public boolean isClickable(boolean defaultValue) {
        return clickable == null ? defaultValue : clickable;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public int getJumpType() {
        return jumpType;
    }

    /**
     * Example: with duration null, getDuration(5000) returns 5000.
     */
    public int getDuration(int defaultValue) {
        return duration == null ? defaultValue : duration;
    }

    public int getDelay(int defaultValue) {
        return delay == null ? defaultValue : delay;
    }
}
