package com.dalsaria.euthenia.core.api.config;

/**
 * 广告样式视图的配置,由接入方传入
 */
public class AdConfig {
}
