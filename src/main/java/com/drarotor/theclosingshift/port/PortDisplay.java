/*
 * Keeps the current activity for display work: a keyboard-tap haptic, listing the frame rates the
 * current resolution can offer, and requesting the display mode that best fits a frame-rate cap.
 * rates and score are pure helpers over arrays and numbers, which frameRates and setFrameRate feed
 * from the default display's supported modes. Work that touches the window is posted to the UI
 * thread. install must run before frameRates, which reads the stored activity without checking it.
 */
package com.drarotor.theclosingshift.port;

import android.app.Activity;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;

import java.util.TreeSet;

public final class PortDisplay {
    private static Activity activity;

    private PortDisplay() {
    }

    public static void install(Activity current) {
        activity = current;
    }

    public static void haptic() {
        Activity current = activity;
        if (current == null) return;
        current.runOnUiThread(() -> current.getWindow().getDecorView()
                .performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP));
    }

    static int[] rates(int currentId, int currentWidth, int currentHeight,
            int[] ids, int[] widths, int[] heights, float[] refreshRates) {
        // Falls back to the given size when the current id isn't among the listed modes.
        int width = currentWidth;
        int height = currentHeight;
        for (int index = 0; index < ids.length; index++) {
            if (ids[index] == currentId) {
                width = widths[index];
                height = heights[index];
                break;
            }
        }
        TreeSet<Integer> discovered = new TreeSet<>();
        // 30 is always offered, even when no mode qualifies.
        discovered.add(30);
        for (int index = 0; index < refreshRates.length; index++) {
            // Only modes with the current physical size count, so picking a rate changes refresh
            // rate but not resolution.
            if (widths[index] != width || heights[index] != height
                    || Float.isNaN(refreshRates[index])
                    || Float.isInfinite(refreshRates[index])) continue;
            int rounded = Math.round(refreshRates[index]);
            // Rounded rates outside 30..240 are skipped; for example, 59.94 rounds to 60 and is
            // kept.
            if (rounded < 30 || rounded > 240) continue;
            discovered.add(rounded);
            // Even rates also offer half: 120 gives 120 and 60, 60 gives 60 and 30, and 90 gives
            // 90 and 45.
            if (rounded % 2 == 0 && rounded / 2 >= 30) discovered.add(rounded / 2);
        }
        // The TreeSet yields ascending order without duplicates; for example, modes at 60 and 120
        // give [30, 60, 120].
        int[] values = new int[discovered.size()];
        int index = 0;
        for (int rate : discovered) values[index++] = rate;
        return values;
    }

    public static int[] frameRates() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode[] supported = display.getSupportedModes();
        int[] ids = new int[supported.length];
        int[] widths = new int[supported.length];
        int[] heights = new int[supported.length];
        float[] refreshRates = new float[supported.length];
        for (int index = 0; index < supported.length; index++) {
            ids[index] = supported[index].getModeId();
            widths[index] = supported[index].getPhysicalWidth();
            heights[index] = supported[index].getPhysicalHeight();
            refreshRates[index] = supported[index].getRefreshRate();
        }
        return rates(current.getModeId(), current.getPhysicalWidth(),
                current.getPhysicalHeight(), ids, widths, heights, refreshRates);
    }

    /** Lower is better; refresh rates that are a whole multiple of the cap are preferred. */
    static float score(float refreshRate, int frameRateCap) {
        if (Float.isNaN(refreshRate) || Float.isInfinite(refreshRate)
                || refreshRate < 1f || frameRateCap < 1) return Float.POSITIVE_INFINITY;
        // With a cap of 60, 120 Hz gives divisor 2 and score 120, 90 Hz gives 1.5 and score 1090,
        // and 30 Hz gives 0.5 and score 1030; so the lowest whole multiple wins, and if there is
        // none, the lowest rate does.
        float divisor = refreshRate / frameRateCap;
        boolean exactDivisor = divisor >= .99f && Math.abs(divisor - Math.round(divisor)) < .02f;
        return refreshRate + (exactDivisor ? 0f : 1000f);
    }

    public static void setFrameRate(int frameRateCap) {
        Activity current = activity;
        if (current == null) return;
        current.runOnUiThread(() -> {
            Display display = current.getWindowManager().getDefaultDisplay();
            Display.Mode mode = display.getMode();
            Display.Mode[] supported = display.getSupportedModes();
            // Finds the current mode among the supported list before comparing sizes.
            for (Display.Mode candidate : supported) {
                if (candidate.getModeId() == mode.getModeId()) {
                    mode = candidate;
                    break;
                }
            }
            Display.Mode best = mode;
            float bestScore = Float.POSITIVE_INFINITY;
            // Only modes with the current resolution compete; ties keep the earlier mode, and if
            // every score is infinite the current mode stays.
            for (Display.Mode candidate : supported) {
                if (candidate.getPhysicalWidth() != mode.getPhysicalWidth()
                        || candidate.getPhysicalHeight() != mode.getPhysicalHeight()) continue;
                float value = score(candidate.getRefreshRate(), frameRateCap);
                if (value < bestScore) {
                    best = candidate;
                    bestScore = value;
                }
            }
            WindowManager.LayoutParams attributes = current.getWindow().getAttributes();
            // Both the mode id and the refresh rate are set as window preferences, which the
            // system applies when the attributes are set.
            attributes.preferredDisplayModeId = best.getModeId();
            attributes.preferredRefreshRate = best.getRefreshRate();
            current.getWindow().setAttributes(attributes);
            Log.i("Unity", "PORT_DISPLAY cap=" + frameRateCap
                    + " requestedHz=" + best.getRefreshRate());
        });
    }
}
