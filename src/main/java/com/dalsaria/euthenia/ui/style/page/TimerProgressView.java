/*
 * Countdown ring: onDraw fills a translucent circle, strokes a white arc clockwise from the top in
 * proportion to progress, and passes the ring bounds to an optional drawer for the center number.
 * setProgress and setChange both call invalidate, so each change triggers a redraw.
 */
package com.dalsaria.euthenia.ui.style.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 倒计时圆环,进度从 0 到 100,中间的数字由 {@link PageIndicator.NumberDrawer} 绘制
 */
public class TimerProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PageIndicator.NumberDrawer centerDrawer;
    private int progress;
    /**
     * 数字在设计稿上的字号
     */
    private int textSize = 48;

    public TimerProgressView(Context context) {
        super(context);
    }

    public void setOnCenterDraw(PageIndicator.NumberDrawer centerDrawer) {
        this.centerDrawer = centerDrawer;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * @param screenSize 开屏视图是否全屏;不是全屏时数字减半
     */
    public void setChange(boolean screenSize) {
        textSize = screenSize ? 48 : 24;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the width, and the oval is inset by half a stroke so the
        // stroke stays inside the view; a width of 120 gives stroke 10 and an oval from 5 to 115.
        float stroke = getWidth() / 12f;
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawOval(oval, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        // The sweep is 3.6 degrees per progress point, so 25 gives 90 degrees and 100 a full ring;
        // -90 starts it at the top.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
        if (centerDrawer != null) {
            centerDrawer.drawPageNumber(canvas, oval, oval.centerX(), oval.centerY(), stroke, progress, textSize);
        }
    }
}
