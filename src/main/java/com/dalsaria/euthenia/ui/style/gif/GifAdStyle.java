/*
 * Holds the width and height of a GIF ad as an ad view style for AdEntity data; both values are
 * fixed at construction and only read afterwards.
 */
package com.dalsaria.euthenia.ui.style.gif;

import com.dalsaria.euthenia.core.api.view.IAdView;
import com.dalsaria.euthenia.core.service.model.ad.AdEntity;

/**
 * GIF 广告
 */
public class GifAdStyle implements IAdView<AdEntity> {
    private final int gifWidth;
    private final int gifHeight;

    public GifAdStyle(int gifWidth, int gifHeight) {
        this.gifWidth = gifWidth;
        this.gifHeight = gifHeight;
    }

    public int getGifWidth() {
        return gifWidth;
    }

    public int getGifHeight() {
        return gifHeight;
    }
}
