/*
 * Holds shared FM constants and converts frequencies between a unified integer form, where 100
 * units make 1 MHz, and the framework form, which is a tenth of that. Bounds come from
 * FmServiceUtils and are scaled before use. The default frequency is chosen per region once, when
 * the class loads. A reflection helper reads system properties.
 */
package com.miui.fmradio;

import com.miui.fmservice.FmServiceUtils;

import java.lang.reflect.Method;

import miui.os.Build;

public class Utils {
    public static final String LOG_PREF = "Fm:s-";

    // various error type
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_START_FAILED = 1;
    public static final int ERROR_STOP_FAILED = 2;
    public static final int ERROR_TUNE_FAILED = 3;
    public static final int ERROR_DONOT_SUPPORT = 4;
    public static final int ERROR_STATE = 5;

    // error extra for ERROR_STATE type
    public static final int ERROR_STATE_WHAT_SEEKING = 0;
    public static final int ERROR_STATE_WHAT_STARTING = 1;
    public static final int ERROR_STATE_WHAT_NOHEADSET = 2;
    public static final int ERROR_STATE_WHAT_PLUGHEADSET = 3;

    /**
     * Scale factor between the forms: unified 8760 times 0.1F gives framework 876.
     */
    public static final float FRAMEWORK_BASE_FREQUENCY = 0.1F;
    public static final int FRAMEWORK_STREAM_FM = 3;

    /**
     * In unified units a 100 kHz step is 10 and 1 MHz is 100, so 87.6 MHz is 8760.
     */
    public static final int BASE_100KHZ = 10;
    public static final int BASE_STEP_100KHZ = BASE_100KHZ;
    public static final int BASE_1MHZ = 100;

    public static final int AUDIO_PATH_INVALID = -1;
    public static final int AUDIO_PATH_HEADSET = 1; // earphone
    public static final int AUDIO_PATH_SPEAKER = 2; // speaker

    public static int DEFAULT_FREQUENCY;
    public static final int FRAMEWORK_AUDIO_SOURCE_FM = 1998;

    public static final String CHANNEL_ID_FM = "channel_id_fm";
    static {
        // Upper-casing lets a lower-case region code still match: MY gives 8810, BR gives 8830,
        // and any other region gives 8760.
        String region = Build.getRegion().toUpperCase();
        if ("MY".equals(region)) {
            DEFAULT_FREQUENCY = 8810;
        } else if ("BR".equals(region)) {
            DEFAULT_FREQUENCY = 8830;
        } else {
            DEFAULT_FREQUENCY = 8760;
        }
    }

    public static final int getDefaultFrequency() {
        return DEFAULT_FREQUENCY;
    }

    public static final int getMinFrequency() {
        // A framework bound of 875 becomes 8750 here.
        return toUnifiedFrequency(FmServiceUtils.getMinFrequency());
    }

    public static final int getMaxFrequency() {
        return toUnifiedFrequency(FmServiceUtils.getMaxFrequency());
    }

    public static final int getFrameworkMinFrequency() {
        return FmServiceUtils.getMinFrequency();
    }

    public static final int getFrameworkMaxFrequency() {
        return FmServiceUtils.getMaxFrequency();
    }

    /**
     * Both bounds are inclusive, and each call fetches both limits from FmServiceUtils again.
     */
    public static final boolean isValidFrequency(int freq) {
        if(freq > getMaxFrequency()) {
            return false;
        }
        if(freq < getMinFrequency()) {
            return false;
        }
        return true;
    }

    public static final String formatFrequency(int freq) {
        // For example, 8760 prints as "87.6"; the 10 kHz digit is not shown.
        return String.format("%d.%d", getMHZ(freq), getKHZ(freq));
    }

    public static final int getMHZ(int freq) {
        return freq / BASE_1MHZ;
    }

    public static final int getKHZ(int freq) {
        // For example, 8765 / 10 is 876 and 876 % 10 is 6.
        return (freq / BASE_100KHZ) % 10;
    }

    public static boolean isAndroidO() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    /**
     * Tries miui.os.SystemProperties, then android.os.SystemProperties; any failure prints the
     * stack trace and returns defaultValue.
     */
    public static String getSystemProperties(String key, String defaultValue) {
        try {
            Class<?> c;
            try {
                c = Class.forName("miui.os.SystemProperties");
            } catch (ClassNotFoundException e) {
                c = Class.forName("android.os.SystemProperties");
            }
            Method get = c.getDeclaredMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static final int getFrequency(float mhz) {
        // The cast truncates toward zero instead of rounding.
        return (int) (mhz * BASE_1MHZ);
    }

    public static final int getFrequency(int mhz, int khz) {
        // For example, (87, 6) gives 8700 + 60 = 8760.
        return mhz * BASE_1MHZ + khz * BASE_100KHZ;
    }

    public static int toServiceUsedFrequency(int freq) {
        return (int) (freq * FRAMEWORK_BASE_FREQUENCY);
    }

    public static int toUnifiedFrequency(int freq) {
        // Framework 876 divided by 0.1F gives 8760; the cast drops any fraction of the float
        // quotient.
        return (int) (freq / FRAMEWORK_BASE_FREQUENCY);
    }
}
