/*
 * Style type enum whose only constant, UNKNOWN, carries the value -1.
 */
package com.dalsaria.euthenia.core.service.model.ad;

/**
 * 广告样式类型
 */
public enum AdStyleType {
    UNKNOWN(-1);

    private final int value;

    AdStyleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
