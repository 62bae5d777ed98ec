package com.dalsaria.euthenia.ui.style.page;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * 页标
 */
public interface PageIndicator {

    /**
     * 绘制页标中间的数字
     */
    interface NumberDrawer {
        /**
         * @param rectF       页标的区域
         * @param centerX     数字的中心 x
         * @param centerY     数字的中心 y
         * @param strokeWidth 线宽
         * @param current     当前进度
         * @param textSize    设计稿上的字号
         */
        void drawPageNumber(Canvas canvas, RectF rectF, float centerX, float centerY, float strokeWidth, int current, int textSize);
    }
}
