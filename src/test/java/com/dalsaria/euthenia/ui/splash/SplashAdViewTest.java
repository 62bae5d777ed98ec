/*
 * Checks the splash view's child widgets: their creation, placement, visibility setters, countdown
 * drawing and release. The canvas is backed by a 960x540 bitmap and records every string passed to
 * drawText, which lets the countdown be read back as text. layoutAndDraw measures the view at
 * exactly 960x540, lays it out and draws it. Placement is checked through each widget's
 * RelativeLayout margins and size.
 */
package com.dalsaria.euthenia.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalsaria.euthenia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdViewTest {
    private final SplashAdView view = new SplashAdView(RuntimeEnvironment.getApplication());
    private final List<String> texts = new ArrayList<>();
    /**
     * Only drawText is overridden; other drawing still goes to the bitmap.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    };

    private void layoutAndDraw() {
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 540);
        view.draw(canvas);
    }

    /**
     * All four numbers are compared as one string, so a failure shows the whole placement at once.
     */
    private static void assertPlaced(View widget, int left, int top, int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) widget.getLayoutParams();
        assertEquals(left + "," + top + "," + width + "," + height,
                lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
    }

    @Test
    public void widgetsFollowTheirSettersAndAreLaidOutAtTheViewSize() {
        view.initScreenSize(view.getContext());
        // initScreenSize builds five children; child 0 is the tip and child 4 follows
        // setSkipAdVisible.
        assertEquals(5, view.getChildCount());
        View tip = view.getChildAt(0);
        assertEquals(view.getContext().getString(R.string.dalsaria_ad_tag), view.getAdTextTv().getText().toString());
        Bitmap icon = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        view.setAppIcon(icon, false);
        view.setSkipAdVisible(View.VISIBLE);
        view.setAdTagHideEnable(true);
        layoutAndDraw();
        // The tip stays invisible after layout and drawing until setSplashAdTipVisible(true) is
        // called.
        assertEquals(View.INVISIBLE, tip.getVisibility());

        view.setSplashAdTipVisible(true);
        view.draw(canvas);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // In the 960x540 view the tip sits at 800,405 and measures 150x100.
        assertPlaced(tip, 800, 405, 150, 100);
        assertPlaced(view.findViewWithTag("ad_timer"), 890, 20, 60, 60);
        // The ad text container ends exactly at the corner: 933+27 is 960 and 529+11 is 540.
        assertPlaced((View) view.getAdTextTv().getParent(), 933, 529, 27, 11);
        // The 40x20 icon is shown at half size, 20x10, placed 25 px in from the top left.
        assertPlaced((View) view.getAppIconView().getParent(), 25, 25, 20, 10);
        assertEquals(8, (int) view.getAdTextTv().getTextSize());
        assertSame(icon, ((BitmapDrawable) view.getAppIconView().getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, view.getChildAt(4).getVisibility());
        // The ad tag is hidden because setAdTagHideEnable(true) was called, even though the other
        // widgets are visible.
        assertEquals(View.INVISIBLE, view.getAdTextTv().getVisibility());

        view.setAdTagHideEnable(false);
        view.setSkipAdVisible(View.INVISIBLE);
        // Turning the hide flag off shows the tag again without a redraw, and the skip widget
        // follows its setter to INVISIBLE.
        assertEquals(View.VISIBLE, view.getAdTextTv().getVisibility());
        assertEquals(View.INVISIBLE, view.getChildAt(4).getVisibility());
    }

    @Test
    public void countdownShowsTheSecondsLeft() {
        view.initScreenSize(view.getContext());
        View timer = view.findViewWithTag("ad_timer");
        // The timer starts invisible and only appears once a time has been set.
        assertEquals(View.INVISIBLE, timer.getVisibility());
        view.setTime(5);
        timer.draw(canvas);
        view.setTime(4);
        timer.draw(canvas);
        view.setTime(1);
        timer.draw(canvas);
        // Each setTime followed by a draw produces one drawText call showing the seconds given.
        assertEquals("[5, 4, 1]", texts.toString());
        assertEquals(View.VISIBLE, timer.getVisibility());
    }

    @Test
    public void releaseDropsTheWidgets() {
        view.initScreenSize(view.getContext());
        View timer = view.findViewWithTag("ad_timer");
        // release drops the icon and text view references and sets the timer to GONE.
        view.release();
        assertNull(view.getAppIconView());
        assertNull(view.getAdTextTv());
        assertEquals(View.GONE, timer.getVisibility());
        view.setTime(3);
        layoutAndDraw();
        // A later setTime and redraw leave the tip GONE, and the timer stays attached to the view.
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
        assertNotNull(timer.getParent());
    }
}
