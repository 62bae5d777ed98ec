/*
 * Base for widgets placed on the splash view. A subclass builds its children in attachToParent,
 * and release clears them and hides the widget. All three constructors keep the context in a
 * protected field for subclasses to use.
 */
package com.dalsaria.euthenia.ui.splash.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalsaria.euthenia.ui.splash.SplashAdView;

/**
 * 开屏视图上的部件
 */
public abstract class SplashWidget extends RelativeLayout {
    protected Context context;

    public SplashWidget(Context context) {
        super(context);
        this.context = context;
    }

    public SplashWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SplashWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * 创建部件的子视图并加入开屏视图
     */
    protected abstract void attachToParent(SplashAdView parent);

    /**
     * Removes the children and sets GONE, so the widget takes no layout space. The widget itself
     * stays attached to its parent.
     */
    public void release() {
        removeAllViews();
        setVisibility(GONE);
    }

    public void setWidgetLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        setLayoutParams(layoutParams);
    }
}
