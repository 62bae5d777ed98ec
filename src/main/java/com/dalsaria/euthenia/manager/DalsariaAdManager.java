/*
 * Process-wide SDK entry holding the application context, key, secret bytes and channel set by
 * init, plus one presenter that is shared for the whole life of the manager. getInstance uses
 * double-checked locking on a volatile field, so threads that race on the first call still get a
 * single instance. Until init runs, the getters return null and code such as VideoCacheManager
 * that reads the context fails. Calling init again replaces the stored values.
 */
package com.dalsaria.euthenia.manager;

import android.content.Context;

import com.dalsaria.euthenia.presenter.DalsariaAdPresenter;
import com.dalsaria.euthenia.request.url.UrlConfig;

import java.nio.charset.Charset;

/**
 * 广告 SDK 入口,由接入方以 {@link #init} 启动
 */
public final class DalsariaAdManager {
    private static volatile DalsariaAdManager instance;

    private Context applicationContext;
    private String key;
    private byte[] secret;
    private String channel;
    private final DalsariaAdPresenter dalsariaAdPresenter = new DalsariaAdPresenter();

    private DalsariaAdManager() {
    }

    public static DalsariaAdManager getInstance() {
        if (instance == null) {
            synchronized (DalsariaAdManager.class) {
                if (instance == null) {
                    instance = new DalsariaAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param key     应用 key
     * @param secret  参数加密用的 AES 密钥(16、24 或 32 字节)
     * @param channel 渠道名,决定 {@link UrlConfig} 使用的接口 host
     */
    public void init(Context context, String key, String secret, String channel) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an activity.
        this.applicationContext = context.getApplicationContext();
        this.key = key;
        // The key length counts UTF-8 bytes, not characters: 16 ASCII characters give 16 bytes,
        // but each non-ASCII character takes more than one byte.
        this.secret = secret.getBytes(Charset.forName("UTF-8"));
        this.channel = channel;
        UrlConfig.initHosts();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getKey() {
        return key;
    }

    public byte[] getSecret() {
        return secret;
    }

    public String getChannel() {
        return channel;
    }

    public DalsariaAdPresenter getDalsariaAdPresenter() {
        return dalsariaAdPresenter;
    }
}
