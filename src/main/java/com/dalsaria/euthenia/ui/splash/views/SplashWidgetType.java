/*
 * Kinds of splash widget; the factory maps each one to a widget class.
 */
package com.dalsaria.euthenia.ui.splash.views;

/**
 * 开屏部件类型
 */
public enum SplashWidgetType {
    SPLASH_TIP,
    COUNTDOWN,
    APP_ICON,
    AD_FONT,
    SKIP
}
