/*
 * AdModel that wraps an ad response and carries the app icon bitmap that converters fill in.
 * getResponse returns the same object as getData.
 */
package com.dalsaria.euthenia.core.ad.data;

import android.graphics.Bitmap;

import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity;
import com.dalsaria.euthenia.core.view.model.AdModel;

/**
 * 由广告响应转换出的广告数据
 */
public class AdData extends AdModel<DalsariaAdResponseNetEntity> {
    /**
     * Null until setIconBitmap is called.
     */
    private Bitmap iconBitmap;

    public AdData(DalsariaAdResponseNetEntity response) {
        super(response);
    }

    public DalsariaAdResponseNetEntity getResponse() {
        return getData();
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }
}
