/*
 * Skip hint built from three children: a translucent bar, an icon and a label. The widget is added
 * to the splash view filling it, and applyLayout later gives each child its own RelativeLayout
 * params, so each child is placed in the splash view's coordinates. The three child fields are set
 * only in attachToParent, so setTextSize and applyLayout must come after it.
 */
package com.dalsaria.euthenia.ui.splash.views.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.euthenia.R;
import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.views.SplashWidget;

/**
 * 跳过提示:底条、图标和文字,铺满开屏视图,各自按开屏视图的坐标摆放
 */
public class SkipWidget extends SplashWidget {
    private View skipBar;
    private ImageView skipIcon;
    private TextView skipText;

    public SkipWidget(Context context) {
        super(context);
    }

    @Override
    protected void attachToParent(SplashAdView parent) {
        skipBar = new View(context);
        skipBar.setBackgroundColor(0x99000000);
        skipIcon = new ImageView(context);
        skipIcon.setImageResource(R.drawable.dalsaria_ad_skip);
        skipText = new TextView(context);
        skipText.setText(R.string.dalsaria_ad_skip);
        skipText.setTextColor(Color.WHITE);
        skipText.setGravity(Gravity.CENTER_VERTICAL);
        addView(skipBar);
        addView(skipIcon);
        addView(skipText);
        // Unlike the other widgets, this one is added with MATCH_PARENT params, so its area
        // matches the parent and child positions line up with the parent's.
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @return 是否可见
     */
    public boolean updateVisibility(int visibility) {
        // Returns true only for VISIBLE; INVISIBLE and GONE both give false.
        setVisibility(visibility);
        return visibility == VISIBLE;
    }

    public void setTextSize(int size) {
        skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Each child's params are replaced here; until this runs, the children keep the default params
     * they got from addView without arguments.
     */
    public void applyLayout(SplashAdView parent, RelativeLayout.LayoutParams skipLayoutParams,
                            RelativeLayout.LayoutParams iconLayoutParams, RelativeLayout.LayoutParams textLayoutParams) {
        skipBar.setLayoutParams(skipLayoutParams);
        skipIcon.setLayoutParams(iconLayoutParams);
        skipText.setLayoutParams(textLayoutParams);
    }
}
