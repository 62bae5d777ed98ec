/*
 * Custom RelativeLayout that hosts the splash-ad overlays: countdown, ad text label, app icon,
 * jump tip and skip button. Every overlay is positioned in a 1920x1080 design space and scaled to
 * the view's current size, which onSizeChanged records. initScreenSize must be called first, since
 * it reads the display size and creates the widgets through SplashWidgetFactory; until then, and
 * after release, layoutChildren does nothing. Each onDraw re-lays every widget, setTime drives the
 * countdown progress and refresh, and the setters store flags that the next draw or refresh
 * applies.
 */
package com.dalsaria.euthenia.ui.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.euthenia.ui.splash.views.SplashWidget;
import com.dalsaria.euthenia.ui.splash.views.SplashWidgetFactory;
import com.dalsaria.euthenia.ui.splash.views.SplashWidgetType;
import com.dalsaria.euthenia.ui.splash.views.widget.AdTextWidget;
import com.dalsaria.euthenia.ui.splash.views.widget.AppIconWidget;
import com.dalsaria.euthenia.ui.splash.widget.CountdownView;
import com.dalsaria.euthenia.ui.splash.views.widget.SkipWidget;

/**
 * 开屏广告展示的自定义view
 */
@SuppressLint("NewApi")
public class SplashAdView extends RelativeLayout implements SplashScaler {
    protected static final String TAG = SplashAdView.class.getSimpleName();
    private int screenWidth;//屏幕的宽
    private int screenHeight;//屏幕的高
    /**
     * Size from the last onSizeChanged; the scale methods read these, so before the first size
     * change they return 0.
     */
    private int currentHeight;
    private int currentWidth;
    private AdTextWidget adTextView;//广告文字视图
    private AppIconWidget appIconView;//应用图标
    private SplashWidget splashTipView;//跳转提示
    /**
     * Result returned by adTextView, applied again to the text widget on every refreshAdViews.
     */
    private boolean adTagVisible;//角标是否可见
    private CountdownView countdownView;//倒计时视图
    private Bitmap iconBitmap;//应用icon图标
    /**
     * When false, layoutChildren leaves the tip widget's params untouched.
     */
    private boolean splashTipVisible;//跳转提示是否可见

    private SkipWidget skipView;//跳过

    /**
     * Static, so the progress-per-step value is shared by every instance and outlives a released
     * view; getIndex exposes it.
     */
    private static float progressScale;
    /**
     * True until the first setTime with a countdown present, which fixes progressScale from that
     * first remaining time.
     */
    private boolean scaleInitialized = true;
    /**
     * Last visibility result from skipView; onSizeChanged keeps the skip button shown only if it
     * already was.
     */
    private boolean skipAdVisible;//跳过按钮可见

    public SplashAdView(Context context) {
        super(context);
        // A ViewGroup otherwise skips onDraw, and onDraw is where the children get laid out.
        setWillNotDraw(false);
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public SplashAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public SplashAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    /**
     * 初始化屏幕像素尺寸
     */
    public void initScreenSize(Context context) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //如果屏幕宽度和高度是特殊的则将宽度和高度改为标准的分辨率
        if (screenHeight == 672) {
            screenHeight = 720;
        } else if (screenWidth == 1008) {
            screenWidth = 1080;
        }

        // Widgets are created only here, so every other method treats them as possibly null until
        // this has run.
        initViews();
    }

    /**
     * initialize all splash ad views
     */
    private void initViews() {
        SplashWidgetFactory factory = new SplashWidgetFactory(this);
        splashTipView = factory.create(SplashWidgetType.SPLASH_TIP);
        // The casts rely on the factory returning these concrete classes for these types; the tip
        // widget is kept as a plain SplashWidget.
        countdownView = (CountdownView) factory.create(SplashWidgetType.COUNTDOWN);
        appIconView = (AppIconWidget) factory.create(SplashWidgetType.APP_ICON);
        adTextView = (AdTextWidget) factory.create(SplashWidgetType.AD_FONT);
        skipView = (SkipWidget) factory.create(SplashWidgetType.SKIP);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout runs before the children are drawn, on every draw, so size and flag changes show
        // up on the next frame.
        layoutChildren();
        super.onDraw(canvas);
    }

    /**
     * current view has the same width and height with the size which be changed last time.
     */
    private boolean hasSameSize() {
        return getWidth() == currentWidth && getHeight() == currentHeight;
    }

    /**
     * 当前页面是否是全屏 根据屏幕尺寸和当前视图宽高判断该值
     */
    public boolean isScreenSize() {
        // Compares against the display size as adjusted in initScreenSize; layoutChildren passes
        // this result to the countdown.
        return getWidth() == screenWidth && getHeight() == screenHeight;
    }

    public static float getIndex() {
        return progressScale;
    }

    /**
     * @return app图标
     */
    public ImageView getAppIconView() {
        return appIconView != null ? appIconView.getAppIcon() : null;
    }

    /**
     * @return 获取文本view
     */
    public TextView getAdTextTv() {
        return adTextView != null ? adTextView.getAdTextTv() : null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        currentWidth = w;
        currentHeight = h;
        // skipView reports the visibility it ended up with, and that becomes the new
        // skipAdVisible.
        setSkipAdVisible(hasSameSize() && skipAdVisible ? VISIBLE : INVISIBLE);
        super.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * create layout params
     *
     * @param leftMargin
     * @param topMargin
     * @param width      if <code>-1</code > then fill parent
     *                   if <code>-2</code > then wrap layout params
     *                   otherwise assign view width
     * @param height     if <code>-1</code > then fill parent
     *                   if <code>-2</code > then wrap layout params
     *                   otherwise assign view height
     */
    @Override
    public LayoutParams createLayoutParams(int leftMargin, int topMargin, int width, int height) {
        int newWidth;
        int newHeight;

        // Margins are always scaled; width and height keep MATCH_PARENT (-1) and WRAP_CONTENT (-2)
        // as they are and scale anything else. On a 1280x720 view, (1780, 40, 120, 120) gives
        // margins 1186 and 26 and a size of 80x80, with integer division dropping the fractions.
        leftMargin = scaleWidth(leftMargin);
        topMargin = scaleHeight(topMargin);

        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            newWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            newWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            newWidth = scaleWidth(width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            newHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            newHeight = scaleHeight(height);
        }

        LayoutParams lp = new RelativeLayout.LayoutParams(newWidth, newHeight);
        lp.setMargins(leftMargin, topMargin, 0, 0);

        return lp;
    }

    @Override
    public int scaleWidth(int width) {
        // Multiplies before dividing so integer division truncates only once: a 1280-wide view
        // maps 1780 to 1280*1780/1920 = 1186.
        return currentWidth * width / 1920;
    }

    @Override
    public int scaleHeight(int height) {
        return currentHeight * height / 1080;
    }

    @Override
    public int scaleSize(int size) {
        // Scales by the shorter side against 1080, keeping text and square items proportional on
        // any aspect ratio: on a 1280x720 view, 720*16/1080 = 10.
        return Math.min(currentWidth, currentHeight) * size / Math.min(1920, 1080);
    }

    /**
     * release resource
     */
    public void release() {
        // Each widget is released and its field cleared, so later setters skip it and
        // layoutChildren stops once countdownView is null.
        if (appIconView != null) {
            appIconView.release();
            appIconView = null;
        }

        if (splashTipView != null) {
            splashTipView.release();
            splashTipView = null;
        }

        if (skipView != null) {
            skipView.release();
            skipView = null;
        }

        if (adTextView != null) {
            adTextView.release();
            adTextView = null;
        }

        if (countdownView != null) {
            countdownView.release();
            countdownView = null;
        }
    }

    /**
     * 更新倒计时视图
     *
     * @param remainingTime 剩余时间
     */

    public void setTime(int remainingTime) {
        if (countdownView != null) {
            // The first call sets the progress per step to 100 / remainingTime. With 5 that is 20,
            // so progress runs 80, 60, 40, 20 and reaches 0 when remainingTime is 1.
            if (scaleInitialized) {
                scaleInitialized = false;
                progressScale = 100f / remainingTime;
            }
            int progress = (int) (progressScale * (remainingTime - 1));
            countdownView.updateProgress(progress);
            refreshAdViews();
        }
    }

    /**
     * @param icon   图标
     * @param videoPause 是否为视频暂停广告
     */
    public void setAppIcon(Bitmap icon, boolean videoPause) {
        // The bitmap is kept even when there is no icon widget, because layoutChildren sizes the
        // icon from its pixel width and height.
        iconBitmap = icon;
        if (appIconView != null) {
            appIconView.setIcon(icon, videoPause);
        }
    }


    /**
     * refresh view visible or invisible
     * adTag visibility
     * 刷新view视图
     */
    private void refreshAdViews() {
        appIconView.refresh();
        adTextView.setAdTagVisibility(adTagVisible);
    }

    /**
     * 组件是否可见
     */
    public void setSplashAdTipVisible(boolean visible) {
        splashTipVisible = visible;
    }

    public void setSkipAdVisible(int visibility) {
        if (skipView != null) {
            skipAdVisible = skipView.updateVisibility(visibility);
        }
    }

    public void setAdTagHideEnable(boolean hide) {
        if (adTextView != null) {
            adTagVisible = adTextView.updateAdTagHide(hide);
        }
    }

    private void layoutChildren() {
        // countdownView serves as the sign that initViews ran and release has not, so the other
        // widgets are used without their own checks.
        if (countdownView != null) {
            //倒计时视图
            countdownView.applyLayoutParams(isScreenSize(), createLayoutParams(1780, 40, 120, 120));
            adTextView.setTextSize(scaleSize(16));
            //广告文字视图
            adTextView.setWidgetLayoutParams(createLayoutParams(1866, 1058, 54, 22));
            //跳转提示视图
            if (splashTipVisible) {
                splashTipView.setWidgetLayoutParams(createLayoutParams(1600, 810, 300, 200));
            }
            //应用图标
            if (iconBitmap != null) {
                // The bitmap's pixel dimensions are treated as design units and scaled like any
                // other size.
                LayoutParams iconLayoutParams = createLayoutParams(50, 50, iconBitmap.getWidth(), iconBitmap.getHeight());
                appIconView.setWidgetLayoutParams(iconLayoutParams);
            }
            //跳过视图
            LayoutParams skipLayoutParams = createLayoutParams(50, 1010, 299, 50);
            LayoutParams skipIconLayoutParams = createLayoutParams(67, 1022, 26, 26);
            LayoutParams skipTextLayoutParams = createLayoutParams(94, 1016, 240, 30);
            skipView.setTextSize(scaleSize(26));
            skipView.applyLayout(this, skipLayoutParams, skipIconLayoutParams, skipTextLayoutParams);
        }
    }
}
