/*
 * Holds the width and height of a static image ad as an ad view style for AdEntity data; both are
 * fixed at construction and exposed read-only.
 */
package com.dalsaria.euthenia.ui.style.image;

import com.dalsaria.euthenia.core.api.view.IAdView;
import com.dalsaria.euthenia.core.service.model.ad.AdEntity;

/**
 * 静态图片广告
 */
public class ImageAdStyle implements IAdView<AdEntity> {
    private final int imageWidth;
    private final int imageHeight;

    public ImageAdStyle(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
