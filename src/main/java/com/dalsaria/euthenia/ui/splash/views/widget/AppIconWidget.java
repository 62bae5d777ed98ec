/*
 * App icon holder: an ImageView stretched with FIT_XY to fill this widget, which goes into the
 * splash view on attach. setIcon loads the bitmap, and refresh then shows the widget only while
 * the image view holds a drawable.
 */
package com.dalsaria.euthenia.ui.splash.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.views.SplashWidget;

/**
 * 应用图标
 */
public class AppIconWidget extends SplashWidget {
    private ImageView appIcon;

    public AppIconWidget(Context context) {
        super(context);
    }

    @Override
    protected void attachToParent(SplashAdView parent) {
        appIcon = new ImageView(context);
        appIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(appIcon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this);
    }

    public ImageView getAppIcon() {
        return appIcon;
    }

    /**
     * @param icon   图标
     * @param videoPause 是否为视频暂停广告,这里不使用
     */
    public void setIcon(Bitmap icon, boolean videoPause) {
        appIcon.setImageBitmap(icon);
    }

    /**
     * 有图标时才显示
     */
    public void refresh() {
        // GONE rather than INVISIBLE, so a widget with no icon takes no layout space; call this
        // after setIcon for the visibility to match.
        setVisibility(appIcon.getDrawable() == null ? GONE : VISIBLE);
    }
}
