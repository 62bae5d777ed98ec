/*
 * Base for converters that turn an ad response into AdData and later release it. The constructor
 * accepts a NetworkConfiguration but does not keep it.
 */
package com.dalsaria.euthenia.core.ad.converter.base;

import com.dalsaria.euthenia.core.ad.data.AdData;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaMediaInfoNetEntity;
import com.dalsaria.euthenia.core.source.net.config.NetworkConfiguration;
import com.dalsaria.euthenia.util.image.loader.ImageLoader;

/**
 * 把广告响应转换为广告数据
 */
public abstract class BaseAdConverter {

    public BaseAdConverter(NetworkConfiguration networkConfiguration) {
    }

    protected abstract AdData convert(DalsariaAdResponseNetEntity response) throws Throwable;

    protected abstract void release(AdData ad);

    /**
     * 加载媒体信息里的应用图标
     */
    protected void covertMediaInfo(AdData ad, DalsariaMediaInfoNetEntity mediaInfo) {
        // With null media info the icon is left unchanged. Otherwise the icon is set to whatever
        // loadBitmapSync returns, including null.
        if (mediaInfo != null) {
            ad.setIconBitmap(ImageLoader.getInstance().loadBitmapSync(mediaInfo.getIconUrl()));
        }
    }
}
