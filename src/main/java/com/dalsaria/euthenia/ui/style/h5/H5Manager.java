/*
 * Opens web pages through one shared Opener held by this singleton. Opener starts an ACTION_VIEW
 * intent from the activity stored by ActivityUtil, so ActivityUtil.init must have run and that
 * activity must still be alive.
 */
package com.dalsaria.euthenia.ui.style.h5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalsaria.euthenia.util.ActivityUtil;
import com.dalsaria.euthenia.util.log.Logger;

/**
 * H5 页面管理
 */
public final class H5Manager {
    private static final H5Manager INSTANCE = new H5Manager();

    private final Opener opener = new Opener();

    private H5Manager() {
    }

    public static H5Manager getInstance() {
        return INSTANCE;
    }

    public Opener getOpener() {
        return opener;
    }

    /**
     * 以 ACTION_VIEW 打开网页
     */
    public static class Opener {
        /**
         * @param url      网页地址
         * @param jumpType 跳转类型是否为 1;两种类型都由系统的浏览器打开
         */
        public void open(String url, boolean jumpType) {
            Activity activity = ActivityUtil.getActivity();
            // With no stored activity, or one already collected, the request is only logged and
            // then dropped.
            if (activity == null) {
                Logger.log("H5Manager", "no activity to open " + url);
                return;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
