/*
 * Scales splash parts from design sizes and builds RelativeLayout params from margins and a size.
 */
package com.dalsaria.euthenia.ui.splash;

import android.widget.RelativeLayout;

/**
 * 按 1920x1080 设计稿缩放开屏部件
 */
public interface SplashScaler {
    RelativeLayout.LayoutParams createLayoutParams(int leftMargin, int topMargin, int width, int height);

    int scaleWidth(int width);

    int scaleHeight(int height);

    int scaleSize(int size);
}
