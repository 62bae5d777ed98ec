/*
 * Jump hint: a centered white label on a translucent backdrop that stays hidden until it is given
 * a position.
 */
package com.dalsaria.euthenia.ui.splash.views.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.euthenia.R;
import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.views.SplashWidget;

/**
 * 跳转提示,摆放后才显示
 */
public class SplashTipWidget extends SplashWidget {

    public SplashTipWidget(Context context) {
        super(context);
    }

    @Override
    protected void attachToParent(SplashAdView parent) {
        TextView tip = new TextView(context);
        tip.setText(R.string.dalsaria_ad_splash_tip);
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(0x99000000);
        tip.setGravity(Gravity.CENTER);
        addView(tip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Kept INVISIBLE on attach so it never shows at a default spot before
        // setWidgetLayoutParams places it.
        setVisibility(INVISIBLE);
        parent.addView(this);
    }

    @Override
    public void setWidgetLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        // The params go through the base class first, and only then is the widget revealed, so it
        // appears already in place.
        super.setWidgetLayoutParams(layoutParams);
        setVisibility(VISIBLE);
    }
}
