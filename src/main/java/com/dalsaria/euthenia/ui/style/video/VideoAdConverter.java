package com.dalsaria.euthenia.ui.style.video;

import android.graphics.Bitmap;

import com.dalsaria.euthenia.util.BitmapUtil;
import com.dalsaria.euthenia.util.NetworkUtils;
import com.dalsaria.euthenia.util.image.loader.ImageLoader;

import java.util.List;

public class VideoAdConverter extends com.dalsaria.euthenia.core.ad.converter.base.BaseAdConverter {
    public VideoAdConverter(com.dalsaria.euthenia.core.source.net.config.NetworkConfiguration networkConfiguration) {
        super(networkConfiguration);
    }

    @Override
    protected com.dalsaria.euthenia.core.ad.data.AdData convert(com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity dalsariaAdResponseNetEntity) throws Throwable {
        return buildAd(dalsariaAdResponseNetEntity);
    }

    @Override
    protected void release(com.dalsaria.euthenia.core.ad.data.AdData ad) {
        recycleBitmap(((VideoAdData) ad));
    }

    protected VideoAdData buildAd(com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity dalsariaAdResponseNetEntity) throws Throwable {
        VideoAdData videoAdData = new VideoAdData(dalsariaAdResponseNetEntity);

        com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdInfoNetEntity dalsariaAdInfoNetEntity = dalsariaAdResponseNetEntity.getAdInfo();
        List<com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdContentNetEntity> contentList = dalsariaAdInfoNetEntity.getContentList();

        if (contentList == null || contentList.isEmpty()) {
            throw new com.dalsaria.euthenia.core.ad.exception.AdException("[VideoAdConverter]AdContentList is empty");
        }

        if (dalsariaAdInfoNetEntity.getSecond(0) <= 0) {
            throw new com.dalsaria.euthenia.core.ad.exception.AdException("VideoAdConverter second can not less then 0");
        }

        if (dalsariaAdInfoNetEntity.getAdType() == com.dalsaria.euthenia.core.ad.base.AdType.VIDEO_PRE.getCode() && !NetworkUtils.isNetworkAvailable()) {
            throw new com.dalsaria.euthenia.core.ad.exception.AdException("VideoPreAd need online to play , Internet is disconnect");
        }

        if (dalsariaAdInfoNetEntity.getAdType() != com.dalsaria.euthenia.core.ad.base.AdType.SPLASH.getCode()) {
            Bitmap bitmap = ImageLoader.getInstance().loadBitmapSync(contentList.get(0).getImageUrl());
            if (bitmap == null) {
                throw new com.dalsaria.euthenia.core.ad.exception.AdException("VideoAdConverter bitmap is null");
            } else {
                videoAdData.setBackgroundBitmap(bitmap);
            }
        }
        covertMediaInfo(videoAdData, dalsariaAdResponseNetEntity.getMediaInfo());
        return videoAdData;
    }

    protected void recycleBitmap(VideoAdData ad) {
        Bitmap bitmap = ad.getBackgroundBitmap();
        ad.setBackgroundBitmap(null);
        BitmapUtil.recycle(bitmap);
    }
}
