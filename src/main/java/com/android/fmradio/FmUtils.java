/*
 * Converts by dividing or multiplying by ten; rounding makes a product a hair under 876 still give
 * 876.
 */
package com.android.fmradio;

/**
 * Converts between stations in 100 kHz units (876) and frequencies in MHz (87.6f).
 */
public class FmUtils {
    private static final int CONVERT_RATE = 10;

    public static float computeFrequency(int station) {
        return (float) station / CONVERT_RATE;
    }

    public static int computeStation(float frequency) {
        return Math.round(frequency * CONVERT_RATE);
    }
}
