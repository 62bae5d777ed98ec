/*
 * VideoView with one release method that either stops playback or suspends it.
 */
package com.dalsaria.euthenia.ui.splash;

import android.content.Context;
import android.widget.VideoView;

/**
 * 广告视频播放器
 */
public class VideoPlayer extends VideoView {

    public VideoPlayer(Context context) {
        super(context);
    }

    /**
     * @param clearTargetState true 时停止播放并释放播放器,false 时只挂起
     */
    public void release(boolean clearTargetState) {
        if (clearTargetState) {
            stopPlayback();
        } else {
            // After suspend the view can be restarted with VideoView's resume().
            suspend();
        }
    }
}
