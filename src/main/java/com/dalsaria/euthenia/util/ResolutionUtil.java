/*
 * Scales a design size by screen width, delegating to ScaleUtil.scaleX.
 */
package com.dalsaria.euthenia.util;

/**
 * 按屏幕宽度缩放设计稿尺寸
 */
public final class ResolutionUtil {
    private ResolutionUtil() {
    }

    public static int scale(int size) {
        return ScaleUtil.getInstance().scaleX(size);
    }
}
