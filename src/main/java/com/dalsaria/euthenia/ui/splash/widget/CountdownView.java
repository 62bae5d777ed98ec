/*
 * Splash widget wrapping a TimerProgressView that shows countdown progress, with a page-number
 * style drawn in its centre. attachToParent builds the timer once and adds this widget to the
 * SplashAdView, leaving the timer invisible until the first updateProgress makes it visible. The
 * layout and update methods act on the timer only while it exists, so every one of them becomes a
 * no-op after release.
 */
package com.dalsaria.euthenia.ui.splash.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.views.SplashWidget;
import com.dalsaria.euthenia.ui.style.page.PageNumberStyle;
import com.dalsaria.euthenia.ui.style.page.TimerProgressView;

public class CountdownView extends SplashWidget {
    private TimerProgressView timerView;

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void attachToParent(SplashAdView parent) {
        // The null check stops a repeated attach from creating a second timer or adding this
        // widget to the parent twice.
        if (timerView == null) {
            timerView = new TimerProgressView(context);
            timerView.setTag("ad_timer");
            addView(timerView);
            // Hidden until progress arrives, so nothing shows before the first progress value.
            timerView.setVisibility(View.INVISIBLE);
            timerView.setOnCenterDraw(new PageNumberStyle());
            parent.addView(this);
        }
    }

    public void updateProgress(int progress) {
        if (timerView != null) {
            // Each update forces the timer visible again, undoing the initial INVISIBLE.
            timerView.setVisibility(View.VISIBLE);
            timerView.setProgress(progress);
        }
    }

    @Override
    public void release() {
        // Nulling the timer makes updateProgress and both layout methods skip their work
        // afterwards; the timer view itself stays a child of this widget.
        if (timerView != null) {
            timerView.clearAnimation();
            timerView.setVisibility(View.GONE);
            timerView = null;
        }
    }

    public void applyLayoutParams(boolean screenSize, RelativeLayout.LayoutParams lp) {
        if (timerView != null) {
            timerView.setLayoutParams(lp);
            // Unlike setWidgetLayoutParams, this also passes the full-screen flag on to the timer.
            timerView.setChange(screenSize);
        }
    }

    @Override
    public void setWidgetLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        if (timerView != null) {
            timerView.setLayoutParams(layoutParams);
        }
    }
}
