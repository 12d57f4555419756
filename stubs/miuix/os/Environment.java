package miuix.os;

import java.io.File;

/**
 * Stand-in for the phone maker's library class miuix.os.Environment; hands on to
 * android.os.Environment.
 */
public class Environment {
    public static File getExternalStorageDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    public static File getExternalStorageMiuiDirectory() {
        return new File(getExternalStorageDirectory(), "MIUI");
    }

    public static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState());
    }
}
