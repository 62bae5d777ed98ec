/*
 * Places an ad view within a layout, given the view and its ad data.
 */
package com.dalsaria.euthenia.ui.layout;

import android.view.View;

import com.dalsaria.euthenia.core.api.view.IAdView;

/**
 * 广告布局管理
 */
public interface AdLayoutHandler<V extends View> {
    void layoutAdView(V adView, IAdView adData);
}
