/*
 * Shared constants and checks for the permission flow: the intent and bundle keys used by Request
 * and PermissionActivity, the recording folder's mapping from initial document URI to tree URI,
 * and the texts for permanently denied permissions. hasSafPermission looks for a persisted grant
 * on the tree URI mapped from an initial URI. hasRecordingPermission creates the recording folder
 * and caches a positive result.
 */
package com.miui.fmradio.permission;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;

import com.miui.fmservice.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.os.Environment;

public class Util {
    /**
     * Used by PermissionActivity only when the launching intent carries no request code.
     */
    public static final int DEFAULT_REQUEST_CODE = 123;
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_PERMISSIONS_ARRAY = "permissions_array";
    public static final String KEY_GRANT_RESULT = "grant_result";
    public static final String KEY_RESULT_RECEIVER = "result_receiver";
    public static final String KEY_PERMISSIONS_REQUEST_DESC = "permissions_request_desc";
    public static final String KEY_SAF_URI_STRING_INITIAL = "saf_uri_string_initial";
    public static final String KEY_SAF_URI_STRING_GRANTED = "saf_uri_string_granted";
    public static final String SAF_URI_INITIAL_RECORD_ROOT = "content://com.android.externalstorage.documents/document/primary%3AMIUI%2Fsound_recorder%2Ffm_rec";
    public static final String SAF_URI_GRANTED_RECORD_ROOT = "content://com.android.externalstorage.documents/tree/primary%3AMIUI%2Fsound_recorder%2Ffm_rec";
    public static final String PATH_RECORDING = Environment.getExternalStorageMiuiDirectory().getAbsolutePath() + "/sound_recorder/fm_rec";

    /**
     * Once set true, later calls return it without querying the resolver again.
     */
    private static boolean sHasRecordingPermission;

    /**
     * Keys are the initial document URIs handed to the picker; values are the tree URIs whose
     * persisted grants count as access.
     */
    public static final Map<String, String> SAF_URI_INITIAL_GRANTED_MAP = new HashMap<String, String>() {
        {
            put(SAF_URI_INITIAL_RECORD_ROOT, SAF_URI_GRANTED_RECORD_ROOT);
        }
    };

    /**
     * Only permissions listed here can trigger the go-to-settings dialog in PermissionActivity.
     */
    public static final Map<String, Integer> permissionsDeniedDescMap = new HashMap<String, Integer>() {
        {
            put(Manifest.permission.READ_PHONE_STATE, R.string.permission_phone_setting_desc);
            put(Manifest.permission.RECORD_AUDIO, R.string.permission_record_setting_desc);
            put(Manifest.permission.READ_MEDIA_AUDIO, R.string.permission_read_write_setting_desc);
        }
    };

    public static boolean hasPermissions(final Context context, final String[] permissions) {
        if (permissions == null) {
            return true;
        }
        boolean hasAllPermissions = true;
        for (String perm : permissions) {
            // Names outside these two prefixes are skipped and never cause a false result; for
            // example, a custom permission string counts as held.
            if (!(perm.startsWith("android.permission.") || perm.startsWith("miui.permission."))) {
               continue;
            }
            boolean hasPerm = context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
            if (!hasPerm) {
                hasAllPermissions = false;
                break;
            }
        }
        return hasAllPermissions;
    }

    public static boolean hasRecordingPermission(final Context context) {
        if (sHasRecordingPermission) return true;
        // If the folder cannot be created, the grant is not checked and the cached flag keeps its
        // false value.
        if (ensureFolder(PATH_RECORDING)) {
             sHasRecordingPermission = hasSafPermission(context, SAF_URI_INITIAL_RECORD_ROOT);
        }
        return sHasRecordingPermission;
    }

    public static boolean hasSafPermission(final Context context, final String uriInitial) {
        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> uriPermissionList = contentResolver.getPersistedUriPermissions();
        if (uriPermissionList != null) {
            for (UriPermission uriPermission : uriPermissionList) {
                // An initial URI missing from the map gives null, which equals no persisted URI
                // string, so the result is false.
                String targetUri = SAF_URI_INITIAL_GRANTED_MAP.get(uriInitial);
                if (uriPermission.getUri().toString().equals(targetUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean ensureFolder(final String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        } else {
            // mkdirs also creates missing parent directories and returns false if creation fails.
            return file.mkdirs();
        }
    }
}
