/*
 * Expands placeholder macros in an ad string with hashed device values, the app package name and a
 * request id. replaceMacros computes MD5 hashes of the MAC address and Android ID once per call
 * and substitutes every listed spelling of each macro. It hashes the IMEI only when its macro
 * appears, then finishes by delegating to replaceRequestId, which can also be called alone when
 * only the request id needs filling.
 */
package com.dalsaria.euthenia.macro;

import android.content.Context;

import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.util.DeviceUtils;
import com.dalsaria.euthenia.util.Md5Util;

/**
 * 宏替换处理
 */
public final class MacroReplacer {
    private MacroReplacer() {
    }

    /**
     * 常用宏定义处理
     */
    public static String replaceMacros(String str, String requestId) {
        // str must be non-null because contains is called on it directly; both hashes are computed
        // even when the string holds no macro at all.
        Context context = DalsariaAdManager.getInstance().getApplicationContext();
        String md5Mac = Md5Util.getInstance().md5(DeviceUtils.getMac(context));
        String androidId = Md5Util.getInstance().md5(DeviceUtils.getAndroidId(context));
        // The double-underscore spelling is replaced before the single-underscore one because
        // "_mac_" is a substring of "__mac__"; in the other order "__mac__" would become "_" +
        // hash + "_". Each replace swaps every occurrence, so "a__mac__b__mac__" gets two hashes.
        if (str.contains("__mac__")) {
            str = str.replace("__mac__", md5Mac);
        }
        if (str.contains("__MAC__")) {
            str = str.replace("__MAC__", md5Mac);
        }
        if (str.contains("_mac_")) {
            str = str.replace("_mac_", md5Mac);
        }
        if (str.contains("_MAC_")) {
            str = str.replace("_MAC_", md5Mac);
        }
        if (str.contains("%MAC%")) {
            str = str.replace("%MAC%", md5Mac);
        }
        if (str.contains("%mac%")) {
            str = str.replace("%mac%", md5Mac);
        }
        if (str.contains("%dm%")) {
            str = str.replace("%dm%", context.getPackageName());
        }
        if (str.contains("__ANDROID__")) {
            str = str.replace("__ANDROID__", androidId);
        }
        if (str.contains("__ANDROIDID__")) {
            str = str.replace("__ANDROIDID__", androidId);
        }
        if (str.contains("__android__")) {
            str = str.replace("__android__", androidId);
        }
        if (str.contains("_ANDROID_")) {
            str = str.replace("_ANDROID_", androidId);
        }
        // Only this macro reads and hashes the IMEI, so strings without it never touch that value.
        if (str.contains("__IMEI__")) {
            String md5IMEI = Md5Util.getInstance().md5(DeviceUtils.getImei(context));
            str = str.replace("__IMEI__", md5IMEI);
        }
        return replaceRequestId(str, requestId);
    }

    /**
     * 替换请求 ID 宏
     */
    public static String replaceRequestId(String str, String requestId) {
        // Only the exact upper-case form is recognised; a string without it comes back unchanged,
        // as the same object.
        if (str.contains("__REQUESTID__")) {
            return str.replace("__REQUESTID__", requestId);
        }
        return str;
    }
}
