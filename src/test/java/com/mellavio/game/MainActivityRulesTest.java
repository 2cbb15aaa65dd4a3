/*
 * Checks the static rules in LandscapeHold and ImmersiveGuard on the plain JVM, with no activity
 * involved.
 */
package com.mellavio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityRulesTest {

    @Test
    public void holdsOnlyAKnownOtherSizeWithoutFocus() {
        // Holding needs a non-zero other size that differs from the current size, and no focus.
        // Each false case breaks exactly one of these conditions.
        assertTrue(LandscapeHold.shouldHold(1080, 2400, 2400, 1080, false));
        assertFalse("unknown size", LandscapeHold.shouldHold(1080, 2400, 0, 1080, false));
        assertFalse("same size", LandscapeHold.shouldHold(2400, 1080, 2400, 1080, false));
        assertFalse("in front", LandscapeHold.shouldHold(1080, 2400, 2400, 1080, true));
    }

    @Test
    public void placesTheFrameTurnedScaledAndCentred() {
        // A square 1000 by 1000 screen showing a 1200 by 800 frame is not turned, and the scale is
        // 1000 / 1200 so the wider side fits.
        LandscapeHold.Placement square = LandscapeHold.place(1000, 1000, 1200, 800, 1, 0);
        assertEquals("square screen not turned", 0f, square.rotation, 0f);
        assertEquals(1000f / 1200, square.scale, 1e-6f);

        assertEquals("step 3", -90f, LandscapeHold.place(1080, 2400, 2400, 1080, 0, 1).rotation, 0f);
        // Turned 90 degrees, a 2560 by 1200 frame fits 1080 by 2400 at scale 0.9, the smaller of
        // 1080 / 1200 and 2400 / 2560. Centring gives (1080 - 2560) / 2 = -740 and (2400 - 1200) /
        // 2 = 600.
        LandscapeHold.Placement turned = LandscapeHold.place(1080, 2400, 2560, 1200, 1, 0);
        assertEquals(90f, turned.rotation, 0f);
        assertEquals(0.9f, turned.scale, 1e-6f);
        assertEquals(-740f, turned.translationX, 0f);
        assertEquals(600f, turned.translationY, 0f);
        assertEquals("scale capped at 1", 1f, LandscapeHold.place(1080, 2400, 800, 400, 1, 0).scale, 0f);

        // Frame sizes of 0 fall back to the screen's sides swapped, here 2400 by 1080.
        LandscapeHold.Placement defaults = LandscapeHold.place(1080, 2400, 0, 0, 1, 0);
        assertEquals(2400, defaults.width);
        assertEquals(1080, defaults.height);
    }

    @Test
    public void rehidesOnlyRevealedBarsWithFocus() {
        // Bars are hidden again only when they are revealed and the window also has focus.
        assertTrue(ImmersiveGuard.shouldRehide(true, true));
        assertFalse(ImmersiveGuard.shouldRehide(true, false));
        assertFalse(ImmersiveGuard.shouldRehide(false, true));
    }
}
