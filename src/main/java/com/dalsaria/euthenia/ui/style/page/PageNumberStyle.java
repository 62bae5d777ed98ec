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
    public void drawPageNumber(Canvas canvas, RectF rectF, float left, float centerY, float bottom, int current, int total) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(bottom);
        textPaint.setTextSize(ResolutionUtil.scale(total));
        textPaint.setColor(textColor);
        String pageNumber = String.valueOf(Math.round(current / SplashAdView.getIndex()) + 1);
        float widthNumber = textPaint.measureText(pageNumber);
        float heightNumber = (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(pageNumber, left - widthNumber / 2, centerY - heightNumber, textPaint);
    }

}
