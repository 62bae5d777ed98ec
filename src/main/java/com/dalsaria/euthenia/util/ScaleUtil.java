/*
 * Lazily created singleton that reads the screen size once from the system display metrics and
 * scales 1920x1080 design values to it.
 */
package com.dalsaria.euthenia.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸,以及从 1920x1080 设计稿到屏幕的缩放
 */
public final class ScaleUtil {
    private static ScaleUtil instance;

    public final int screenWidth;
    public final int screenHeight;

    private ScaleUtil() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static synchronized ScaleUtil getInstance() {
        if (instance == null) {
            instance = new ScaleUtil();
        }
        return instance;
    }

    public int scaleX(int x) {
        // Multiplies before dividing to keep precision; on a 1280-wide screen, 48 becomes
        // 48*1280/1920 = 32.
        return x * screenWidth / 1920;
    }

    public int scaleY(int y) {
        return y * screenHeight / 1080;
    }
}
