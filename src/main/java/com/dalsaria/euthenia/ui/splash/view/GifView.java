/*
 * Plain ImageView subclass with only the context constructor.
 */
package com.dalsaria.euthenia.ui.splash.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * 显示 GIF 广告的视图
 */
public class GifView extends ImageView {
    public GifView(Context context) {
        super(context);
    }
}
