package miui.util;

import android.content.Context;

/**
 * Stand-in for the phone maker's framework class that names recordings: the label, then the
 * local date and time, then the extension.
 */
public class RecordingNameUtils {
    public static String generatFMRecordName(Context context, String label, String extension) {
        return String.format("%1$s_%2$tY%2$tm%2$td_%2$tH%2$tM%2$tS%3$s", label,
                System.currentTimeMillis(), extension);
    }
}
