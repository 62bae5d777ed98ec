/*
 * Media info holding only the icon URL that BaseAdConverter loads.
 */
package com.dalsaria.euthenia.core.source.entity.ad;

/**
 * 媒体(接入应用)信息
 */
public class DalsariaMediaInfoNetEntity {
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }
}
