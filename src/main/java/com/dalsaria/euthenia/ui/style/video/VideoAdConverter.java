/*
 * Turns a server ad response into video ad data, rejecting responses that cannot be played and
 * loading a background image, and frees that image when the ad is released. convert delegates to
 * buildAd, which checks the content list, the duration and, for pre-roll video, network
 * availability, each failure raising an AdException. release undoes the bitmap load done in
 * buildAd.
 */
package com.dalsaria.euthenia.ui.style.video;

import android.graphics.Bitmap;

import com.dalsaria.euthenia.core.ad.base.AdType;
import com.dalsaria.euthenia.core.ad.converter.base.BaseAdConverter;
import com.dalsaria.euthenia.core.ad.data.AdData;
import com.dalsaria.euthenia.core.ad.exception.AdException;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdContentNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdInfoNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity;
import com.dalsaria.euthenia.core.source.net.config.NetworkConfiguration;
import com.dalsaria.euthenia.util.BitmapUtil;
import com.dalsaria.euthenia.util.NetworkUtils;
import com.dalsaria.euthenia.util.image.loader.ImageLoader;

import java.util.List;

public class VideoAdConverter extends BaseAdConverter {
    public VideoAdConverter(NetworkConfiguration networkConfiguration) {
        super(networkConfiguration);
    }

    @Override
    protected AdData convert(DalsariaAdResponseNetEntity dalsariaAdResponseNetEntity) throws Throwable {
        return buildAd(dalsariaAdResponseNetEntity);
    }

    /**
     * The cast means only VideoAdData may be released through this converter; any other AdData
     * throws ClassCastException.
     */
    @Override
    protected void release(AdData ad) {
        recycleBitmap((VideoAdData) ad);
    }

    protected VideoAdData buildAd(DalsariaAdResponseNetEntity dalsariaAdResponseNetEntity) throws Throwable {
        VideoAdData videoAdData = new VideoAdData(dalsariaAdResponseNetEntity);

        DalsariaAdInfoNetEntity dalsariaAdInfoNetEntity = dalsariaAdResponseNetEntity.getAdInfo();
        List<DalsariaAdContentNetEntity> contentList = dalsariaAdInfoNetEntity.getContentList();

        if (contentList == null || contentList.isEmpty()) {
            throw new AdException("[VideoAdConverter]AdContentList is empty");
        }

        // getSecond(0) must be positive; zero or a negative value rejects the ad.
        if (dalsariaAdInfoNetEntity.getSecond(0) <= 0) {
            throw new AdException("VideoAdConverter second can not less then 0");
        }

        // VIDEO_PRE ads are played from their remote video URL by VideoAdStyle, so they are
        // rejected while offline.
        if (dalsariaAdInfoNetEntity.getAdType() == AdType.VIDEO_PRE.getCode() && !NetworkUtils.isNetworkAvailable()) {
            throw new AdException("VideoPreAd need online to play , Internet is disconnect");
        }

        // Splash ads skip the image; every other type blocks the calling thread to load the first
        // content's image, and fails if no bitmap comes back.
        if (dalsariaAdInfoNetEntity.getAdType() != AdType.SPLASH.getCode()) {
            Bitmap bitmap = ImageLoader.getInstance().loadBitmapSync(contentList.get(0).getImageUrl());
            if (bitmap == null) {
                throw new AdException("VideoAdConverter bitmap is null");
            } else {
                videoAdData.setBackgroundBitmap(bitmap);
            }
        }
        covertMediaInfo(videoAdData, dalsariaAdResponseNetEntity.getMediaInfo());
        return videoAdData;
    }

    /**
     * The reference is cleared before recycling so the ad data never hands out a recycled bitmap.
     */
    protected void recycleBitmap(VideoAdData ad) {
        Bitmap bitmap = ad.getBackgroundBitmap();
        ad.setBackgroundBitmap(null);
        BitmapUtil.recycle(bitmap);
    }
}
