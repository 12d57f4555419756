package com.miui.fmradio.permission;

import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Result of a permission request or a SAF request; only the fields set by the matching constructor
 * are non-null.
 */
public class Response {
    private String[] permission;
    private int[] grantResult;
    private int requestCode;
    private String grantedUri;

    public Response(String[] permission, int[] grantResult, int requestCode) {
        this.permission = permission;
        this.grantResult = grantResult;
        this.requestCode = requestCode;
    }

    public Response(String grantedUri, int requestCode) {
        this.grantedUri = grantedUri;
        this.requestCode = requestCode;
    }

    /**
     * For Saf permission, call isGranted() to check if this permission statement granted,
     * use getGrantedUri() to retrieve the corresponding Uri.
     * @return Boolean: saf uri granted, or all requested permissions granted
     */
    public boolean isGranted() {
        // For a SAF result, any non-empty URI means granted.
        if (!TextUtils.isEmpty(grantedUri)) return true;
        // For permissions, a null or empty result array counts as not granted.
        if (grantResult != null && grantResult.length > 0) {
            for(int i = 0; i < grantResult.length; i++) {
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public String[] getPermission() {
        return permission;
    }

    public int[] getGrantResult() {
        return grantResult;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getGrantedUri() {
        return grantedUri;
    }
}
