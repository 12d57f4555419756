/*
 * Holds one pending request and runs it through execute for runtime permissions or executeSaf for
 * document-tree access; each method uses the fields of one constructor. When access is missing, it
 * starts PermissionActivity with a ResultReceiver whose Handler binds to the calling thread's
 * Looper, and the receiver turns the returned bundle into a Response for the ResultCallback. When
 * access is already present, the callback runs synchronously before the method returns.
 */
package com.miui.fmradio.permission;

import static com.miui.fmradio.permission.Util.*;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Arrays;

public class Request {
    private Context context;
    private String[] permissions;
    private int requestCode;
    private String permissionDesc;
    private String initialUri;

    public Request(Context context, String[] permissions, int requestCode, String permissionDesc) {
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.permissionDesc = permissionDesc;
    }

    /**
     * Leaves permissions null, which execute would treat as already granted, so instances from
     * this constructor go through executeSaf.
     */
    public Request(Context context, String initialUri, int requestCode) {
        this.context = context;
        this.requestCode = requestCode;
        this.initialUri = initialUri;
    }

    public void execute(ResultCallback callback) {
        // A null permissions array counts as granted, so the callback fires at once with a single
        // GRANTED entry; granted permissions get one GRANTED entry each.
        if (!Util.hasPermissions(this.context, this.permissions)) {
            Intent intent = new Intent(this.context, PermissionActivity.class);
            // Required because context may be a non-Activity context, such as an application or
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_REQUEST_CODE, requestCode);
            intent.putExtra(KEY_PERMISSIONS_ARRAY, permissions);
            intent.putExtra(KEY_PERMISSIONS_REQUEST_DESC, permissionDesc);
            intent.putExtra(KEY_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    // resultCode is ignored; on this path the activity sends RESULT_OK, and the
                    // outcome lies in the grant array.
                    int reqCode = resultData.getInt(KEY_REQUEST_CODE);
                    String[] permissions = resultData.getStringArray(KEY_PERMISSIONS_ARRAY);
                    int[] grantResult = resultData.getIntArray(KEY_GRANT_RESULT);
                    callback.onComplete(new Response(permissions, grantResult, reqCode));
                }
            });
            this.context.startActivity(intent);
        } else {
            int[] grantResults = new int[this.permissions != null ? this.permissions.length : 1];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            callback.onComplete(new Response(this.permissions, grantResults, this.requestCode));
        }
    }

    public void executeSaf(ResultCallback callback) {
        if (!Util.hasSafPermission(this.context, this.initialUri)) {
            Intent intent = new Intent(this.context, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_REQUEST_CODE, requestCode);
            intent.putExtra(KEY_SAF_URI_STRING_INITIAL, this.initialUri);
            intent.putExtra(KEY_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    int reqCode = resultData.getInt(KEY_REQUEST_CODE);
                    String grantedUri = resultData.getString(KEY_SAF_URI_STRING_GRANTED);
                    // Success requires the returned URI to equal exactly the tree URI mapped from
                    // initialUri; a different folder chosen by the user, or a cancel, produces an
                    // empty URI, so Response.isGranted() is false.
                    if (grantedUri != null && grantedUri.equals(Util.SAF_URI_INITIAL_GRANTED_MAP.get(initialUri))) {
                        callback.onComplete(new Response(grantedUri, reqCode));
                    } else {
                        callback.onComplete(new Response("", reqCode));
                    }
                }
            });
            this.context.startActivity(intent);
        } else {
            // Reports the mapped tree URI immediately, on the calling thread.
            callback.onComplete(new Response(Util.SAF_URI_INITIAL_GRANTED_MAP.get(this.initialUri), requestCode));
        }
    }
}
