/*
 * Gives the default display six modes at two resolutions and checks PortDisplay's list of
 * frame-rate caps, its mode choice for a cap, and its haptic tap after a launch. Mode ids equal
 * indexes into RATES, so chosenMode can check that the refresh rate written to the window belongs
 * to the chosen mode.
 */
package com.drarotor.theclosingshift.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PortDisplayTest {
    private static final float[] RATES = { 60f, 90f, 120f, 250f, 30f, 144f };
    private PortActivity activity;

    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height)
                .setRefreshRate(rate).build();
    }

    @Before
    public void setUp() {
        // Mode 0 is the display's current mode under Robolectric.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(0, 320, 470, RATES[0]),
                mode(1, 320, 470, RATES[1]), mode(2, 320, 470, RATES[2]), mode(3, 320, 470, RATES[3]),
                mode(4, 1080, 1920, RATES[4]), mode(5, 1080, 1920, RATES[5]));
        activity = PortActivityTest.launch(null);
    }

    @Test
    public void frameRatesListCapsOfTheCurrentResolution() {
        // At 320x470 the rates 60, 90 and 120 give caps 30, 45, 60, 90 and 120; 250 adds none, and
        // modes 4 and 5 at 1080x1920 are left out.
        assertArrayEquals(new int[] { 30, 45, 60, 90, 120 }, PortDisplay.frameRates());
        // NaN and infinite rates add no cap, so the result here is 30 and 40.
        assertArrayEquals(new int[] { 30, 40 }, PortDisplay.rates(8, 1, 1, new int[] { 7, 7, 7, 7 },
                new int[] { 1, 1, 1, 1 }, new int[] { 1, 1, 1, 1 },
                new float[] { Float.NaN, Float.POSITIVE_INFINITY, 20f, 40.2f }));
    }

    private int chosenMode(int cap) {
        PortDisplay.setFrameRate(cap);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(RATES[attributes.preferredDisplayModeId], attributes.preferredRefreshRate, 0f);
        return attributes.preferredDisplayModeId;
    }

    @Test
    public void setFrameRatePrefersWholeMultiplesAtTheCurrentResolution() {
        // Cap 30 picks 60 Hz rather than the exact 30 Hz of mode 4, which has another resolution;
        // cap 45 picks 90, a whole multiple, and cap 0 stays on mode 0.
        assertEquals(0, chosenMode(30));
        assertEquals(1, chosenMode(45));
        assertEquals(2, chosenMode(120));
        assertEquals(0, chosenMode(0));
        // A near-whole multiple scores its own rate, 59.94; 90 is no whole multiple of 60 and
        // scores 1090; NaN scores infinity.
        assertEquals(59.94f, PortDisplay.score(59.94f, 60), 0f);
        assertEquals(1090f, PortDisplay.score(90f, 60), 0f);
        assertEquals(Float.POSITIVE_INFINITY, PortDisplay.score(Float.NaN, 60), 0f);
    }

    @Test
    public void hapticTapsTheDecorViewOnlyOnceInstalled() {
        View decor = activity.getWindow().getDecorView();
        ReflectionHelpers.setStaticField(PortDisplay.class, "activity", null);
        PortDisplay.haptic();
        // -1 means no haptic feedback was performed while the activity field was null.
        assertEquals(-1, shadowOf(decor).lastHapticFeedbackPerformed());
        PortDisplay.install(activity);
        PortDisplay.haptic();
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(decor).lastHapticFeedbackPerformed());
    }
}
