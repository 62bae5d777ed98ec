/*
 * Ad tag label: a centered white TextView on a translucent backdrop that fills this widget, which
 * is added to the splash view on attach. The text view exists only after attachToParent, so the
 * getter and setters must be called after it.
 */
package com.dalsaria.euthenia.ui.splash.views.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.dalsaria.euthenia.R;
import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.views.SplashWidget;

/**
 * 广告角标
 */
public class AdTextWidget extends SplashWidget {
    private TextView adTextTv;

    public AdTextWidget(Context context) {
        super(context);
    }

    @Override
    protected void attachToParent(SplashAdView parent) {
        adTextTv = new TextView(context);
        adTextTv.setText(R.string.dalsaria_ad_tag);
        adTextTv.setTextColor(Color.WHITE);
        // ARGB color: partly transparent black behind the white text.
        adTextTv.setBackgroundColor(0x99000000);
        adTextTv.setGravity(Gravity.CENTER);
        addView(adTextTv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this);
    }

    public TextView getAdTextTv() {
        return adTextTv;
    }

    /**
     * The size is taken in raw pixels, not sp, so callers pass an already scaled value.
     */
    public void setTextSize(int size) {
        adTextTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * INVISIBLE rather than GONE keeps the tag's layout space when it is hidden; updateAdTagHide
     * routes through here and returns the inverse of its argument.
     */
    public void setAdTagVisibility(boolean visible) {
        adTextTv.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * @param hide 是否隐藏角标
     * @return 角标是否可见
     */
    public boolean updateAdTagHide(boolean hide) {
        setAdTagVisibility(!hide);
        return !hide;
    }
}
