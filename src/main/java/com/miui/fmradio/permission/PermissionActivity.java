/*
 * Runs one permission request for a caller and reports back through a ResultReceiver carried in
 * the launching intent, then finishes. If the intent carries an initial SAF URI, it takes the
 * document-tree path: existing persisted access returns the mapped tree URI at once, and otherwise
 * a SafDialog leads into ACTION_OPEN_DOCUMENT_TREE, whose result onActivityResult persists.
 * Otherwise it requests runtime permissions, first showing a guide dialog once per description
 * text, and onRequestPermissionsResult feeds the two-array onComplete. That onComplete either
 * sends the results or, when a denied permission can no longer be prompted for, shows a dialog
 * leading to the app's settings page and finishes without sending anything.
 */
package com.miui.fmradio.permission;

import static com.miui.fmradio.permission.Util.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.core.app.ActivityCompat;

import com.miui.fmservice.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import miuiy.media.PermissionGuideDialog;
import miuiy.media.SafDialog;
import miuiy.media.SafIntlDialog;

public class PermissionActivity extends Activity {
    /**
     * Supplied by Request through the intent; both onComplete overloads send on it, so it has to
     * be present whenever a result is delivered.
     */
    private ResultReceiver resultReceiver;
    private String[] permissionsArray;
    private String permissionRequestDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
             Intent intent = getIntent();
             resultReceiver = intent.getParcelableExtra(KEY_RESULT_RECEIVER);
             // Falls back to DEFAULT_REQUEST_CODE when the extra is absent; the same code goes to
             // the system request and is echoed back in the result bundle.
             int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, DEFAULT_REQUEST_CODE);
             String safUriString = intent.getStringExtra(KEY_SAF_URI_STRING_INITIAL);
             // A non-empty initial SAF URI selects the document-tree path, and permissionsArray
             // stays null for the rest of this activity.
             if (!TextUtils.isEmpty(safUriString)) {
                 Uri uriInitial = Uri.parse(safUriString);
                 // Access counts as present only if a persisted grant exists for the tree URI
                 // mapped from this initial URI.
                 if (!Util.hasSafPermission(this, uriInitial.toString())) {
                     SafDialog safDialog;
                     // Passing false makes the domestic dialog the choice when the reflective
                     // lookup fails.
                     if (isInternational(false)) {
                         safDialog = new SafIntlDialog(this);
                     } else {
                         safDialog = new SafDialog(this);
                     }
                     safDialog.setClickListener((__) -> {
                         Intent intentSaf = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                         // Requests persistable access so onComplete can take the grant and
                         // Util.hasSafPermission can find it later among persisted permissions.
                         intentSaf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                 | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                         // Only sets where the picker opens; the user can still choose a different
                         // tree, which Request then treats as not granted.
                         intentSaf.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uriInitial);
                         startActivityForResult(intentSaf, requestCode);
                     });
                     // Back dismisses the dialog and reports RESULT_CANCELED with no data, so the
                     // receiver gets only the request code.
                     safDialog.setBackPressedListener(() -> {
                         safDialog.dismiss();
                         onComplete(requestCode, Activity.RESULT_CANCELED, null);
                     });
                     safDialog.show();
                 } else {
                     Intent data = new Intent();
                     // Reuses the picker's completion path, supplying the tree URI mapped from the
                     // initial one as if the picker had returned it.
                     data.setData(Uri.parse(SAF_URI_INITIAL_GRANTED_MAP.get(uriInitial.toString())));
                     onComplete(requestCode, Activity.RESULT_OK, data);
                 }

             } else {
                 permissionsArray = intent.getStringArrayExtra(KEY_PERMISSIONS_ARRAY);
                 permissionRequestDesc = intent.getStringExtra(KEY_PERMISSIONS_REQUEST_DESC);
                 if (!Util.hasPermissions(this, permissionsArray)) {
                     // The "shown" flag is keyed by the String hashCode of the description, so
                     // each distinct text is guided once; two texts with equal hashes share one
                     // flag.
                     if (!TextUtils.isEmpty(permissionRequestDesc) && !isPermissionGuideDescShowed(String.valueOf(permissionRequestDesc.hashCode()))) { // if permission guide desc showed, just request permission
                         String title = getString(R.string.permission_require);
                         String negativeText = getString(R.string.permission_cancel);
                         String positiveText = getString(R.string.permission_confirm);
                         PermissionGuideDialog guideDialog = new PermissionGuideDialog(this, title, permissionRequestDesc, negativeText, positiveText);
                         guideDialog.setActionListener(new PermissionGuideDialog.ActionListener() {
                             @Override
                             public void onCancel() {
                                 guideDialog.dismiss();
                                 // Sent as the system sends an interrupted request: no permissions
                                 // and no results.
                                 onComplete(requestCode, new String[0], new int[0]);
                             }

                             @Override
                             public void onConfirm() {
                                 guideDialog.dismiss();
                                 // The flag is set only on confirm, so cancelling leaves the guide
                                 // to appear again on the next request.
                                 setPermissionGuideDescShow(String.valueOf(permissionRequestDesc.hashCode()));
                                 ActivityCompat.requestPermissions(PermissionActivity.this, permissionsArray, requestCode);
                             }
                         });
                         guideDialog.setGravity(Gravity.BOTTOM);
                         guideDialog.show();
                     } else {
                         ActivityCompat.requestPermissions(this, permissionsArray, requestCode);
                     }
                 } else {
                     // All permissions are already held (hasPermissions skips names outside the
                     // android. and miui. prefixes), so each entry is reported GRANTED without a
                     // system prompt.
                     int[] grantResults = new int[permissionsArray.length];
                     Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
                     onComplete(requestCode, permissionsArray, grantResults);
                 }
             }
        } else {
            finish();
        }
    }

    /**
     * Finishes a runtime-permission request. getPermissionSettingDesc returns text only when a
     * denied permission has a known description and its rationale is no longer shown; in that case
     * the user is pointed to app settings and the receiver is not called. Otherwise the request
     * code, permissions and results go back in a bundle with RESULT_OK, whatever was actually
     * granted.
     */
    private void onComplete(int requestCode, String[] permissions, int[] grantResults) {
        String setDesc = getPermissionSettingDesc(permissions, grantResults);
        if (!TextUtils.isEmpty(setDesc)) { // permission refused with don't recommended, show permission setting dialog
            String title = getString(R.string.permission_guide_tip);
            String negativeText = getString(R.string.permission_cancel);
            String positiveText = getString(R.string.permission_to_setting);
            PermissionGuideDialog dialog = new PermissionGuideDialog(this, title, setDesc, negativeText, positiveText);
            dialog.setActionListener(new PermissionGuideDialog.ActionListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: scheme with this app's name selects its application details
                    // screen.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                }
            });
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            // Screen width minus 15dp on each side: for example, 1080px at density 3.0 gives 1080
            // - 90 = 990px.
            dialog.setWidth(dm.widthPixels - (int) (dm.density * 15 * 2));
            dialog.show();
        } else { // permission refused, or permission accepted
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_REQUEST_CODE, requestCode);
            bundle.putStringArray(KEY_PERMISSIONS_ARRAY, permissions);
            bundle.putIntArray(KEY_GRANT_RESULT, grantResults);
            // RESULT_OK here only means the flow finished; callers read the grant results for the
            // outcome.
            resultReceiver.send(Activity.RESULT_OK, bundle);
            finish();
        }
    }

    /**
     * Finishes the SAF path. On RESULT_OK with data, it persists the returned grant and adds the
     * URI string; on cancel or null data, only the request code is sent. In every case the
     * picker's result code is passed through unchanged.
     */
    private void onComplete(int requestCode, int resultCode, Intent data) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_REQUEST_CODE, requestCode);
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // Only the read and write bits can be persisted, so the mask drops any other flags;
            // for example, read|write|persistable becomes read|write.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
            bundle.putString(KEY_SAF_URI_STRING_GRANTED, uri.toString());
        }
        resultReceiver.send(resultCode, bundle);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request arrives with empty arrays, which yields no settings text and
        // sends an empty result.
        onComplete(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onComplete(requestCode, resultCode, data);
    }

    /**
     * Reads the static boolean IS_INTERNATIONAL_BUILD of the class miui.os.Build by reflection; if
     * the class or field is absent, or any other exception occurs, defaultValue is returned
     * unchanged.
     */
    private boolean isInternational(boolean defaultValue) {
        try {
            Class build = Class.forName("miui.os.Build");
            Field field = build.getField("IS_INTERNATIONAL_BUILD");
            field.setAccessible(true);
            defaultValue = field.getBoolean(null);
        } catch (Exception ignore) {}
        return defaultValue;
    }

    /**
     * Returns the go-to-settings text, or null. A permission qualifies when it is denied,
     * shouldShowRequestPermissionRationale is false for it, and it has an entry in
     * permissionsDeniedDescMap. The phone-state text wins first; otherwise READ_MEDIA_AUDIO brings
     * a combined text; otherwise the first qualifying permission in array order decides. Example:
     * RECORD_AUDIO and READ_MEDIA_AUDIO both qualify, which gives the combined record-and-file
     * text.
     */
    private String getPermissionSettingDesc(String[] permissions, int[] grantResults) {
        Map<String, String> map = new HashMap<>();
        String find = null;
        String resultDesc = null;
        // Bounded by both lengths, so arrays of different sizes cannot index out of range.
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String permission = permissions[i];
                if (!shouldShowRequestPermissionRationale(permission)) {
                    Integer descRes = permissionsDeniedDescMap.get(permission);
                    if (descRes != null) {
                        String permDesc = getString(descRes);
                        map.put(permission, permDesc);
                        if (resultDesc == null) {
                            resultDesc = permDesc;
                        }
                    }
                }
            }
        }
        if (!map.isEmpty()) {
             if (map.containsKey(Manifest.permission.READ_PHONE_STATE)) {
                 find = map.get(Manifest.permission.READ_PHONE_STATE);
             } else if (map.containsKey(Manifest.permission.READ_MEDIA_AUDIO)) {
                 find = getString(R.string.permission_record_and_file_manage_setting_desc);
             } else {
                 find = resultDesc;
             }
        }
        return find;
    }

    /**
     * Keys that were never written read as false, so a new description counts as not yet shown.
     */
    private boolean isPermissionGuideDescShowed(String sharedPrefKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(sharedPrefKey, false);
    }

    private void setPermissionGuideDescShow(String sharedPrefKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean(sharedPrefKey, true).apply();
    }
}
