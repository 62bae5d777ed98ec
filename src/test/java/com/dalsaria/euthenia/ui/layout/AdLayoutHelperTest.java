/*
 * Checks how AdLayoutHelper sizes and places an ad view inside a RelativeLayout. The screen is
 * fixed at 1920 by 1080 dp at mdpi, so dp equal pixels and the limits can be checked exactly.
 * Image and GIF styles get their requested size capped at half the screen in each direction and
 * their tagged child's background cleared, while other styles wrap their content. Each alignment,
 * and also DEFAULT and null, must set exactly one horizontal and one vertical parent rule.
 */
package com.dalsaria.euthenia.ui.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsaria.euthenia.core.api.view.IAdView;
import com.dalsaria.euthenia.ui.AdContainerAlign;
import com.dalsaria.euthenia.ui.splash.view.GifView;
import com.dalsaria.euthenia.ui.style.gif.GifAdStyle;
import com.dalsaria.euthenia.ui.style.image.ImageAdStyle;
import com.dalsaria.euthenia.util.ScaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class AdLayoutHelperTest {
    private final RelativeLayout adView = new RelativeLayout(RuntimeEnvironment.getApplication());
    private final AdLayoutHelper<View> helper = new AdLayoutHelper<>();

    @Before
    public void resetScreenSize() throws Exception {
        // ScaleUtil keeps its instance in a static field; clearing it makes the screen size be
        // read again under this test's configuration.
        Field instance = ScaleUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Lays out through the shared helper and returns the parameters it put on adView.
     */
    private RelativeLayout.LayoutParams layout(IAdView style) {
        helper.layoutAdView(adView, style);
        return (RelativeLayout.LayoutParams) adView.getLayoutParams();
    }

    @Test
    public void imageAndGifAreSizedWithinHalfTheScreenOthersWrap() {
        // The helper finds these children by the tags "ad_image" and "ad_gif"; the red backgrounds
        // show whether it cleared them.
        ImageView image = new ImageView(adView.getContext());
        image.setTag("ad_image");
        image.setBackgroundColor(Color.RED);
        GifView gif = new GifView(adView.getContext());
        gif.setTag("ad_gif");
        gif.setBackgroundColor(Color.RED);
        adView.addView(image);
        adView.addView(gif);

        // A 1200x300 image: the width is capped at 960, half of 1920, and the height of 300 stays
        // under 540.
        RelativeLayout.LayoutParams lp = layout(new ImageAdStyle(1200, 300));
        assertEquals("960x300", lp.width + "x" + lp.height);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) image.getBackground()).getColor());
        // A 100x800 GIF: the height is capped at 540, half of 1080, and the width is kept.
        lp = layout(new GifAdStyle(100, 800));
        assertEquals("100x540", lp.width + "x" + lp.height);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) gif.getBackground()).getColor());
        // A style that is neither image nor GIF keeps WRAP_CONTENT in both directions.
        lp = layout(new IAdView<Object>() {
        });
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, lp.width);
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, lp.height);
    }

    @Test
    public void eachAlignmentPinsTheAdToItsCorner() {
        // Columns: alignment, horizontal rule, vertical rule; DEFAULT and null both fall back to
        // right-bottom.
        Object[][] cases = {
                {AdContainerAlign.LEFT_TOP, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP},
                {AdContainerAlign.LEFT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM},
                {AdContainerAlign.RIGHT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP},
                {AdContainerAlign.RIGHT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM},
                {AdContainerAlign.DEFAULT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM},
                {null, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM},
        };
        for (Object[] c : cases) {
            helper.setAlignment((AdContainerAlign) c[0]);
            int[] rules = layout(new ImageAdStyle(10, 10)).getRules();
            // All other rules stay zero, so a rule left over from an earlier case in the loop
            // would also fail the comparison.
            int[] expected = new int[rules.length];
            expected[(Integer) c[1]] = RelativeLayout.TRUE;
            expected[(Integer) c[2]] = RelativeLayout.TRUE;
            // The alignment is the assertion message, so a failure names the case.
            assertEquals(String.valueOf(c[0]), Arrays.toString(expected), Arrays.toString(rules));
        }
    }
}
