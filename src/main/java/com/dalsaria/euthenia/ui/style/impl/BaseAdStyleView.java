/*
 * Base frame layout for ad style views, generic over the style type it shows. Only the context is
 * passed on to FrameLayout, and each subclass must map an ad entity to a style index through
 * getStyleIndex.
 */
package com.dalsaria.euthenia.ui.style.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.dalsaria.euthenia.core.api.config.AdConfig;
import com.dalsaria.euthenia.core.api.event.listener.AdEventListener;
import com.dalsaria.euthenia.core.api.view.IAdView;
import com.dalsaria.euthenia.core.service.model.ad.AdEntity;

/**
 * 广告样式视图基类
 *
 * @param <V> 样式
 */
public abstract class BaseAdStyleView<V extends IAdView<?>> extends FrameLayout {

    public BaseAdStyleView(@NonNull Context context, @NonNull AdConfig adConfig, @NonNull AdEventListener adEventListener) {
        super(context);
    }

    /**
     * @return 广告对应的样式下标
     */
    protected abstract int getStyleIndex(@NonNull AdEntity adData);
}
