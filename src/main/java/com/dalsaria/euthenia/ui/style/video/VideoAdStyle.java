/*
 * Binds video ad data to a VideoAdLayout and drives playback through its VideoPlayer. Binding
 * calls startPlayback, which stores the layout, player, background view, first content entry and
 * ad type in fields, shows the preloaded background, picks a cached file for splash ads or the
 * remote URL otherwise, and registers this object as the player's error, completion and prepared
 * listener. Those callbacks read the stored fields: onPrepared starts playback and clears the
 * background, onCompletion reports finish and releases, onError reports failure. Unbinding calls
 * stopPlayback, which must follow a bind because it uses the stored player.
 */
package com.dalsaria.euthenia.ui.style.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.dalsaria.euthenia.core.ad.base.AdType;
import com.dalsaria.euthenia.core.ad.exception.AdException;
import com.dalsaria.euthenia.core.source.cache.VideoCacheManager;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdContentNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdInfoNetEntity;
import com.dalsaria.euthenia.core.view.ad.binder.ViewBinder;
import com.dalsaria.euthenia.core.view.model.AdModel;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.ui.splash.VideoPlayer;
import com.dalsaria.euthenia.util.log.Logger;

public class VideoAdStyle extends ViewBinder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private VideoPlayer videoView;
    protected VideoAdLayout container;
    private ImageView backgroundView;
    private DalsariaAdContentNetEntity adContent;

    private int adType;

    @Nullable
    @Override
    public View createView(@NonNull Context context) {
        return createVideoView(context);
    }

    @Override
    public void unbindView(View container) throws Throwable {
        stopPlayback((VideoAdLayout) container);
    }

    @Override
    protected boolean onBind(View view, AdModel ad) throws Throwable {
        return startPlayback((VideoAdLayout) view, (VideoAdData) ad);
    }

    @Nullable
    public VideoAdLayout createVideoView(@NonNull Context context) {
        return new VideoAdLayout(context);
    }

    protected boolean startPlayback(VideoAdLayout container, VideoAdData data) throws Throwable {
        this.container = container;
        // Takes the first content entry; VideoAdConverter rejects responses whose content list is
        // empty.
        this.adContent = data.getResponse().getAdInfo().getContentList().get(0);
        videoView = container.getVideoView();
        backgroundView = container.getBackgroundView();
        Bitmap bitmap = data.getBackgroundBitmap();
        if (bitmap != null) {
            backgroundView.setImageBitmap(bitmap);
        }
        adType = data.getResponse().getAdInfo().getAdType();
        // Splash videos play from the local cache keyed by the content id; every other type
        // streams from the content's video URL.
        if (adType == AdType.SPLASH.getCode()) {
            videoView.setVideoPath(VideoCacheManager.getCachedVideoPath(adContent.getId()));
        } else {
            videoView.setVideoPath(adContent.getVideoUrl());
        }
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.start();

        DalsariaAdInfoNetEntity info = data.getResponse().getAdInfo();
        Bitmap bitmapIcon = data.getIconBitmap();
        // The icon is shown only when it exists, is not recycled and the response's icon flag is
        // non-null and non-zero; the boolean passed says whether the ad is a pause ad.
        if (null != bitmapIcon && !bitmapIcon.isRecycled()) {
            Integer iconAlwaysShowFlag = data.getResponse().getIconAlwaysShowFlag();

            if (null != iconAlwaysShowFlag && iconAlwaysShowFlag != 0) {
                container.setAdIcon(bitmapIcon, info.getAdType() == AdType.VIDEO_PAUSE.getCode());
            }
        }

        if (null != info) {
            container.setSplashAdTipVisible(info.isSplashTipVisible(false));
        }

        return true;
    }

    public void stopPlayback(VideoAdLayout container) throws Throwable {
        // Listeners are detached after release and the fields cleared, so a later onCompletion
        // finds videoView null and skips its release.
        videoView.release(true);
        videoView.setOnErrorListener(null);
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView = null;
        backgroundView = null;
        container.release();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (eventListener != null) {
            Logger.log(TAG, "onCompletion video onCompleted....");
            eventListener.onFinished("video onCompleted.");
        }

        if (videoView != null) {
            videoView.release(true);
        }
        if (null != container) {
            container.release();
        }

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // For splash ads the cached file for this content is deleted, so the same file is not
        // played again.
        if (adType == AdType.SPLASH.getCode()) {
            VideoCacheManager.deleteCachedVideo(adContent.getId());
        }

        if (eventListener != null) {
            eventListener.onFailed(new AdException("media player error"));
        }
        DalsariaAdManager.getInstance().getDalsariaAdPresenter().handleContentError(adContent);
        // Returning false tells the media framework this listener did not handle the error.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
            // The background bitmap is removed once the prepared player is started; any failure
            // here is reported to the event listener instead of thrown.
            backgroundView.setImageBitmap(null);
        } catch (Throwable throwable) {
            if (eventListener != null) {
                eventListener.onFailed(throwable);
            }
        }
    }
}
