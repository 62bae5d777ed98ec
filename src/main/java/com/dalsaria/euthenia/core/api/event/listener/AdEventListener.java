package com.dalsaria.euthenia.core.api.event.listener;

/**
 * 广告事件监听,由接入方实现
 */
public interface AdEventListener {
}
