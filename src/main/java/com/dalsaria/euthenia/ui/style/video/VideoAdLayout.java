/*
 * Splash view for video ads: a video player and a FIT_XY background image both fill the layout.
 * The background is added after the player, so it draws above the video, and anything added later,
 * such as splash widgets, sits above both.
 */
package com.dalsaria.euthenia.ui.style.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.ui.splash.VideoPlayer;

/**
 * 视频广告布局:视频、背景图,其上是开屏的部件
 */
public class VideoAdLayout extends SplashAdView {
    private final VideoPlayer videoView;
    private final ImageView backgroundView;

    public VideoAdLayout(Context context) {
        super(context);
        videoView = new VideoPlayer(context);
        // Added first so it is bottom-most in drawing order.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initScreenSize(context);
    }

    public VideoPlayer getVideoView() {
        return videoView;
    }

    public ImageView getBackgroundView() {
        return backgroundView;
    }

    /**
     * Forwards to the base view's setAppIcon with both arguments unchanged.
     */
    public void setAdIcon(Bitmap icon, boolean videoPause) {
        setAppIcon(icon, videoPause);
    }
}
