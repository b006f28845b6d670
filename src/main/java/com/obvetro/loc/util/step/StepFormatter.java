/*
 * Pure conversions from a step count to display strings. They use fixed per-step averages, and
 * Locale.US keeps the decimal separator a dot on every device.
 */
package com.obvetro.loc.util.step;

import java.util.Locale;

/**
 * Turns a step count into distance and energy, from an average stride and an average cost per step.
 */
public final class StepFormatter {
    /** Average adult stride in metres. */
    private static final double STRIDE_METRES = 0.7;
    /** Average energy per step in kcal. */
    private static final double KCAL_PER_STEP = 0.04;

    /** Kilometres walked, two decimals: 10000 steps give "7.00". */
    public static String formatDistance(long steps) {
        // Each step adds 0.7 m, and dividing by 1000 gives km: 1234 steps give 863.8 m, which
        // prints as "0.86".
        return String.format(Locale.US, "%.2f", steps * STRIDE_METRES / 1000);
    }

    /** Kilocalories used, one decimal: 10000 steps give "400.0". */
    public static String formatCalories(long steps) {
        return String.format(Locale.US, "%.1f", steps * KCAL_PER_STEP);
    }
}
