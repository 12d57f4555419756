/*
 * Returns FM band limits chosen by the device region reported by miui.os.Build.
 */
package com.miui.fmservice;

import miui.os.Build;

public class FmServiceUtils {
    public static final int FRAMEWORK_AUDIOSOURCE_FM = 1998;
    public static final int FRAMEWORK_STREAM_FM = 3;
    public static final float BASE_FREQUENCY = 0.1f;
    public static int getMinFrequency() {
        String region = Build.getRegion();
        // MY and any unlisted region get 875, BR 878, JP 761; the maximum is 949 for JP, else
        // 1080.
        return "MY".equals(region) ? 875 : "BR".equals(region) ?
                878 : "JP".equals(region) ? 761 : 875;
    }

    public static int getMaxFrequency() {
        return "JP".equals(Build.getRegion()) ? 949 : 1080;
    }
}
