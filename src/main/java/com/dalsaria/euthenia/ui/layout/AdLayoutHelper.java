/*
 * Sizes and positions an ad view inside a RelativeLayout parent according to the kind of ad data
 * it shows. layoutAdView picks a size from the data type and clears the background of the tagged
 * image or GIF child. It then adds parent-alignment rules from the alignment field, which starts
 * at DEFAULT and is changed through setAlignment. The alignment is read only when the params are
 * built, so setAlignment must be called before layoutAdView to take effect.
 */
package com.dalsaria.euthenia.ui.layout;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsaria.euthenia.core.api.view.IAdView;
import com.dalsaria.euthenia.ui.AdContainerAlign;
import com.dalsaria.euthenia.ui.splash.view.GifView;
import com.dalsaria.euthenia.ui.style.gif.GifAdStyle;
import com.dalsaria.euthenia.ui.style.image.ImageAdStyle;
import com.dalsaria.euthenia.util.ScaleUtil;

/**
 * 广告布局管理实现
 */
public class AdLayoutHelper<V extends View> implements AdLayoutHandler<V> {
    /**
     * Never null: setAlignment maps null to DEFAULT, so the switch in layoutAdView always has a
     * value to branch on.
     */
    private AdContainerAlign alignment = AdContainerAlign.DEFAULT;

    /**
     * 重置广告布局
     */
    @Override
    public void layoutAdView(V adView, IAdView adData) {
        RelativeLayout.LayoutParams lp; // 布局
        // Image and GIF data get an explicit clamped size; any other IAdView falls through to
        // WRAP_CONTENT in both directions.
        if (adData instanceof ImageAdStyle) { // 静态图片
            ImageView adImage = (ImageView) adView.findViewWithTag("ad_image");
            if (adImage != null) {
                adImage.setBackgroundColor(Color.TRANSPARENT);
            }
            // Clamping happens before scaling: with screenWidth 1080 and an image 1200 wide,
            // min(1200, 540) = 540 is what scaleX receives, while a 300-wide image passes 300
            // unchanged.
            ImageAdStyle imgAdData = (ImageAdStyle) adData;
            // 宽高不超过屏幕的一半
            lp = new RelativeLayout.LayoutParams(ScaleUtil.getInstance().scaleX(Math.min(imgAdData.getImageWidth(), ScaleUtil.getInstance().screenWidth / 2)),
                    ScaleUtil.getInstance().scaleY(Math.min(imgAdData.getImageHeight(), ScaleUtil.getInstance().screenHeight / 2)));
        } else if (adData instanceof GifAdStyle) {
            // GIF
            GifView adGif = (GifView) adView.findViewWithTag("ad_gif");
            // The child is looked up by tag and may be absent, in which case only the size and
            // alignment are applied.
            if (adGif != null) {
                adGif.setBackgroundColor(Color.TRANSPARENT);
            }
            GifAdStyle gifAdData = (GifAdStyle) adData;
            // Same half-screen clamp as the image branch, using the GIF's own width and height.
            lp = new RelativeLayout.LayoutParams(ScaleUtil.getInstance().scaleX(Math.min(gifAdData.getGifWidth(), ScaleUtil.getInstance().screenWidth / 2)),
                    ScaleUtil.getInstance().scaleY(Math.min(gifAdData.getGifHeight(), ScaleUtil.getInstance().screenHeight / 2)));
        } else {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // Each branch adds one horizontal and one vertical parent-edge rule to freshly created
        // params, so rules never pile up across repeated calls.
        switch (alignment) {
            case LEFT_TOP:
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case LEFT_BOTTOM:
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case RIGHT_TOP:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case RIGHT_BOTTOM:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            // DEFAULT and the default branch both pin the view to the bottom-right corner, the
            // same as RIGHT_BOTTOM.
            case DEFAULT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
        }
        // Setting new params makes the parent lay the view out again; invalidate additionally
        // requests a redraw.
        adView.setLayoutParams(lp);
        adView.invalidate();
    }

    public void setAlignment(AdContainerAlign alignment) {
        this.alignment = alignment == null ? AdContainerAlign.DEFAULT : alignment;
    }
}
