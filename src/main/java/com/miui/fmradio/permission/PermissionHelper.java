/*
 * Static factories for Request: one for runtime permissions with a guide description, and one for
 * SAF access to the fixed recording-folder URI.
 */
package com.miui.fmradio.permission;

import android.content.Context;

public class PermissionHelper {
    public static Request getPermission(Context context, String[] permissions, int requestCode, String permissionRequestDesc) {
        return new Request(context, permissions, requestCode, permissionRequestDesc);
    }

    public static Request getRecordingPermission(Context context, int requestCode) {
        return new Request(context, Util.SAF_URI_INITIAL_RECORD_ROOT, requestCode);
    }
}
