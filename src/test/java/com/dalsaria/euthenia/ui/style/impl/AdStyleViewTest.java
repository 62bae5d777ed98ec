/*
 * Checks that getStyleIndex returns -1 for an ad whose style has no value and returns the style's
 * value once one is set. The entity is filled by reflection, so no parser is needed.
 */
package com.dalsaria.euthenia.ui.style.impl;

import static com.dalsaria.euthenia.Fields.set;
import static org.junit.Assert.assertEquals;

import com.dalsaria.euthenia.core.api.config.AdConfig;
import com.dalsaria.euthenia.core.api.event.listener.AdEventListener;
import com.dalsaria.euthenia.core.service.model.ad.AdEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdStyleViewTest {

    @Test
    public void styleIndexIsTheStyleValueOrUnknown() throws Exception {
        AdStyleView view = new AdStyleView(RuntimeEnvironment.getApplication(), new AdConfig(), new AdEventListener() {
        });
        AdEntity.Style style = new AdEntity.Style();
        AdEntity ad = set(new AdEntity(), "style", style);
        // The Style object has no value set here, which gives the unknown index -1.
        assertEquals(-1, view.getStyleIndex(ad));
        set(style, "value", 3);
        assertEquals(3, view.getStyleIndex(ad));
    }
}
