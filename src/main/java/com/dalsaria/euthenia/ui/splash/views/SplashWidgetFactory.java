/*
 * Builds one splash widget per requested type and attaches it to the splash view given at
 * construction. create picks the concrete widget class from the type, then calls attachToParent on
 * it before returning, so every widget a caller gets back already sits in the parent's view tree.
 */
package com.dalsaria.euthenia.ui.splash.views;

import android.content.Context;

import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.views.widget.AdTextWidget;
import com.dalsaria.euthenia.ui.splash.views.widget.AppIconWidget;
import com.dalsaria.euthenia.ui.splash.views.widget.SkipWidget;
import com.dalsaria.euthenia.ui.splash.views.widget.SplashTipWidget;
import com.dalsaria.euthenia.ui.splash.widget.CountdownView;

/**
 * 创建开屏部件并加入开屏视图
 */
public class SplashWidgetFactory {
    private final SplashAdView parent;

    public SplashWidgetFactory(SplashAdView parent) {
        this.parent = parent;
    }

    /**
     * The default branch covers SKIP and any constant without its own case, so such a type still
     * yields a SkipWidget; a null type throws NullPointerException at the switch.
     */
    public SplashWidget create(SplashWidgetType type) {
        Context context = parent.getContext();
        SplashWidget widget;
        switch (type) {
            case SPLASH_TIP:
                widget = new SplashTipWidget(context);
                break;
            case COUNTDOWN:
                widget = new CountdownView(context);
                break;
            case APP_ICON:
                widget = new AppIconWidget(context);
                break;
            case AD_FONT:
                widget = new AdTextWidget(context);
                break;
            default:
                widget = new SkipWidget(context);
                break;
        }
        widget.attachToParent(parent);
        return widget;
    }
}
