package com.dalsaria.euthenia.ui.style.impl;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dalsaria.euthenia.util.ActivityUtil;

/**
 * 广告样式视图
 */
public class AdStyleView extends BaseAdStyleView<com.dalsaria.euthenia.core.api.view.IAdView<com.dalsaria.euthenia.core.service.model.ad.AdEntity>> {

    public AdStyleView(@NonNull Context context, @NonNull com.dalsaria.euthenia.core.api.config.AdConfig adConfig, @NonNull com.dalsaria.euthenia.core.api.event.listener.AdEventListener adEventListener) {
        super(context, adConfig, adEventListener);
        if (context instanceof Activity) {
            ActivityUtil.init((Activity) context);
        }
    }

    @Override
    protected int getStyleIndex(@NonNull com.dalsaria.euthenia.core.service.model.ad.AdEntity adData) {
        return adData.getStyle().getIntValue(com.dalsaria.euthenia.core.service.model.ad.AdStyleType.UNKNOWN.getValue());
    }
}
