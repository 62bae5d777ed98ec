/*
 * Ad style view for AdEntity data, built on BaseAdStyleView. The constructor hands an Activity
 * context to ActivityUtil.init, and getStyleIndex turns the entity's style into an int index.
 */
package com.dalsaria.euthenia.ui.style.impl;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dalsaria.euthenia.core.api.config.AdConfig;
import com.dalsaria.euthenia.core.api.event.listener.AdEventListener;
import com.dalsaria.euthenia.core.api.view.IAdView;
import com.dalsaria.euthenia.core.service.model.ad.AdEntity;
import com.dalsaria.euthenia.core.service.model.ad.AdStyleType;
import com.dalsaria.euthenia.util.ActivityUtil;

/**
 * 广告样式视图
 */
public class AdStyleView extends BaseAdStyleView<IAdView<AdEntity>> {

    public AdStyleView(@NonNull Context context, @NonNull AdConfig adConfig, @NonNull AdEventListener adEventListener) {
        super(context, adConfig, adEventListener);
        // Non-Activity contexts, such as an application context, skip this initialisation.
        if (context instanceof Activity) {
            ActivityUtil.init((Activity) context);
        }
    }

    @Override
    protected int getStyleIndex(@NonNull AdEntity adData) {
        // The style is read through getIntValue, with the UNKNOWN style type's value supplied as
        // its argument.
        return adData.getStyle().getIntValue(AdStyleType.UNKNOWN.getValue());
    }
}
