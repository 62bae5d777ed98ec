/*
 * Adds device, app and network identifiers to the plain parameter map, but only for requests
 * flagged for secret encryption. The context and app key come from the DalsariaAdManager
 * singleton. These fields reach the encrypted payload only if this interceptor runs before the one
 * that folds getParams into the key value.
 */
package com.dalsaria.euthenia.request.interceptor;

import android.content.Context;

import com.dalsaria.euthenia.BuildConfig;
import com.dalsaria.euthenia.request.task.RequestInterceptor;
import com.dalsaria.euthenia.request.task.RequestParams;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.util.DeviceUtils;
import com.dalsaria.euthenia.util.NetworkUtils;

/**
 * 设备信息注入
 *
 */
public class DeviceInfoInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestParams<?> requestParams) throws Throwable {
        // Key-encrypted and plain requests skip this block, so they carry none of these
        // identifiers.
        if (requestParams.needSecretEncrypt()) {
            DalsariaAdManager instance = DalsariaAdManager.getInstance();
            Context context = instance.getApplicationContext();
            String key = instance.getKey();
            requestParams.addParam("deviceid", DeviceUtils.getDeviceId(context))
                    .addParam("appkey", key)
                    .addParam("appid", DeviceUtils.getAppId(context))
                    .addParam("appid2", DeviceUtils.getAppId2(context))
                    .addParam("packagename", context.getPackageName())
                    .addParam("version", BuildConfig.VERSION_CODE)
                    .addParam("channel", DalsariaAdManager.getInstance().getChannel()) // 渠道商
                    .addParam("mac", DeviceUtils.getMac(context))
                    .addParam("imei", DeviceUtils.getImei(context))
                    .addParam("androidid", DeviceUtils.getAndroidId(context))
                    .addParam("routermac", NetworkUtils.getRouterMac())
                    .addParam("devicename", DeviceUtils.getDeviceName());
            // The app key also goes straight into the outgoing request map. It is therefore sent
            // readable next to the encrypted key value, not only inside it.
            requestParams.putRequestParam("appkey", key);
        }
    }

}
