/*
 * Draws a one-based page number centred on a given point, as the number-drawing part of a page
 * indicator; a fresh anti-aliased paint is built on every call.
 */
package com.dalsaria.euthenia.ui.style.page;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalsaria.euthenia.ui.splash.SplashAdView;
import com.dalsaria.euthenia.util.ResolutionUtil;

/**
 * 页标样式
 */

public class PageNumberStyle implements PageIndicator.NumberDrawer {

    private int textColor = 0xFFFFEA04;

    @Override
    public void drawPageNumber(Canvas canvas, RectF rectF, float centerX, float centerY, float strokeWidth, int current, int textSize) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(ResolutionUtil.scale(textSize));
        textPaint.setColor(textColor);
        // current is divided by SplashAdView.getIndex(), rounded, then increased by one, so a
        // current of 0 reads as 1.
        String pageNumber = String.valueOf(Math.round(current / SplashAdView.getIndex()) + 1);
        float widthNumber = textPaint.measureText(pageNumber);
        // ascent is negative, so this is the offset from the baseline to the text's vertical
        // middle; subtracting it from centerY centres the glyphs vertically.
        float heightNumber = (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(pageNumber, centerX - widthNumber / 2, centerY - heightNumber, textPaint);
    }

}
