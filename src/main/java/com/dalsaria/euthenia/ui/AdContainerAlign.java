/*
 * Ad position in its container: default or one of the four corners.
 */
package com.dalsaria.euthenia.ui;

/**
 * 广告在容器中的位置
 */
public enum AdContainerAlign {
    DEFAULT,
    LEFT_TOP,
    LEFT_BOTTOM,
    RIGHT_TOP,
    RIGHT_BOTTOM
}
