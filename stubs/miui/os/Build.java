package miui.os;

import android.os.SystemProperties;

/**
 * Stand-in for the phone maker's framework class miui.os.Build, which only its devices carry. The
 * region is the device's ro.miui.region system property ("CN" when unset).
 */
public class Build {
    public static final boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");
    public static final boolean IS_INTERNATIONAL_BUILD = !"CN".equals(getRegion());

    public static String getRegion() {
        return SystemProperties.get("ro.miui.region", "CN");
    }
}
