/*
 * Robolectric tests of the permission flow around PermissionActivity: the guide shown before a
 * system request, the settings guide after a lasting denial, the recording-folder picker, and the
 * answers returned through PermissionHelper, Response and a ResultReceiver. Each test starts from
 * an FmTestHost where everything is granted, then denies or releases what it needs. The activity
 * is either taken from the start the services made (launched) or built from an intent that request
 * fills. Dialogs are found and clicked through ShadowDialog, and FmTestHost.idle lets posted
 * results and service work run.
 */
package com.miui.fmradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.miui.fmradio.permission.PermissionActivity;
import com.miui.fmradio.permission.PermissionHelper;
import com.miui.fmradio.permission.Response;
import com.miui.fmradio.permission.Util;
import com.miui.fmservice.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import miuiy.media.SafDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String RECORD = Manifest.permission.RECORD_AUDIO;
    private static final String MEDIA = Manifest.permission.READ_MEDIA_AUDIO;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private FmTestHost host;

    @Before
    public void setUp() throws Exception {
        // Passing false keeps events off standard output. tearDown destroys both services, so each
        // test starts from new ones.
        host = new FmTestHost().start(false);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Takes the next activity the application started, checks it is PermissionActivity, and
     * creates it with that same intent so its extras arrive. Callers expect its dialog to be
     * showing once setup returns.
     */
    private PermissionActivity launched() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneStateGuideThenGrantTurnsFmOn() throws Exception {
        // Phone state is denied before FM is turned on, so turnFmOn sends the user to
        // PermissionActivity; idle lets that start happen.
        shadowOf(host.app).denyPermissions(PHONE);
        host.binder.registerFmStateListener(host.callback);
        host.binder.initFmService(8760);
        host.awaitEvent("onFmServiceReady");
        host.binder.turnFmOn(8760);
        FmTestHost.idle();
        PermissionActivity activity = launched();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.permission_require), text(guide, R.id.tv_title));
        assertEquals(host.app.getString(R.string.permission_phone_state_desc), text(guide, R.id.tv_desc));
        // Confirming the guide makes the activity request exactly the phone state permission.
        guide.findViewById(R.id.tv_confirm).performClick();
        assertEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric's request grants nothing, so the grant is recorded first, as the system
        // would do. Then the result for the service's request code is delivered, the activity
        // finishes, and the waiting turn-on completes.
        shadowOf(host.app).grantPermissions(PHONE);
        activity.onRequestPermissionsResult(FmLocalService.REQUEST_CODE_PERMISSIONS_READ_PHONE_STATE,
                new String[] { PHONE }, new int[] { GRANTED });
        assertTrue(activity.isFinishing());
        host.awaitEvent("onFmTurnedOn");
    }

    @Test
    public void guideShowsOncePerTextAndCancelSendsAnEmptyResult() throws Exception {
        List<Bundle> results = new ArrayList<>();
        Intent intent = request(results, "Why the phone state", PHONE);
        shadowOf(host.app).denyPermissions(PHONE);
        // The first launch with this text shows the guide, and confirming it sends the request.
        PermissionActivity first = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertNotNull(shadowOf(first).getLastRequestedPermission());

        int shown = ShadowDialog.getShownDialogs().size();
        // The same text again shows no new dialog and requests at once, so each guide text is
        // shown only once; a new text brings the guide back.
        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNotNull(shadowOf(again).getLastRequestedPermission());

        PermissionActivity other = Robolectric.buildActivity(PermissionActivity.class,
                request(results, "Another text", PHONE)).setup().get();
        // Cancelling finishes the activity without a request and sends one result: code 7 with an
        // empty grant array. The first two activities sent none, because no answer reached them.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getLastRequestedPermission());
        // The ResultReceiver was made with a main-looper Handler, so its result is posted there
        // and arrives only after idle.
        FmTestHost.idle();
        assertEquals(1, results.size());
        assertEquals(7, results.get(0).getInt(Util.KEY_REQUEST_CODE));
        assertEquals(0, results.get(0).getIntArray(Util.KEY_GRANT_RESULT).length);
    }

    @Test
    public void grantedRequestAnswersEachPermission() {
        List<Response> responses = new ArrayList<>();
        // With both permissions held, the callback runs before execute returns, giving one
        // Response with a grant for each permission, in order.
        PermissionHelper.getPermission(host.app, new String[] { RECORD, MEDIA }, 1, "")
                .execute(responses::add);
        assertArrayEquals(new int[] { GRANTED, GRANTED }, responses.get(0).getGrantResult());

        List<Bundle> results = new ArrayList<>();
        // Through the activity, with both permissions held, no dialog is clicked and the same
        // answer is posted to the receiver.
        Robolectric.buildActivity(PermissionActivity.class, request(results, "", RECORD, MEDIA)).setup();
        FmTestHost.idle();
        assertArrayEquals(new int[] { GRANTED, GRANTED }, results.get(0).getIntArray(Util.KEY_GRANT_RESULT));
    }

    /**
     * Builds a direct launch of PermissionActivity with request code 7. Each result Bundle the
     * activity sends is appended to results.
     */
    private Intent request(List<Bundle> results, String desc, String... permissions) {
        return new Intent(host.app, PermissionActivity.class)
                .putExtra(Util.KEY_REQUEST_CODE, 7)
                .putExtra(Util.KEY_PERMISSIONS_ARRAY, permissions)
                .putExtra(Util.KEY_PERMISSIONS_REQUEST_DESC, desc)
                .putExtra(Util.KEY_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        results.add(resultData);
                    }
                });
    }

    /** Answers a request with the given results; returns the settings guide's text, or null. */
    private String settingsGuideAfter(String[] permissions, int[] grantResults) {
        // Denying first makes the activity ask instead of answering at once. shown is counted
        // after setup, so a dialog from launch is not taken for the settings guide. The
        // grantResults passed in are the answer delivered. No new dialog means the answer went
        // back as exactly one result; a new dialog must be the settings guide, with no result sent
        // yet.
        shadowOf(host.app).denyPermissions(permissions);
        List<Bundle> results = new ArrayList<>();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                request(results, "", permissions)).setup().get();
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onRequestPermissionsResult(7, permissions, grantResults);
        FmTestHost.idle();
        if (ShadowDialog.getShownDialogs().size() == shown) {
            assertEquals(1, results.size());
            return null;
        }
        assertTrue(results.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.permission_guide_tip), text(dialog, R.id.tv_title));
        assertEquals(host.app.getString(R.string.permission_to_setting), text(dialog, R.id.tv_confirm));
        return text(dialog, R.id.tv_desc);
    }

    @Test
    public void permanentDenialShowsSettingsGuideByPrecedence() {
        // With both denied and phone state among them, the phone text wins over the recording one.
        // Recording and media audio both denied gives the combined text; with media granted, only
        // the recording text remains. The rationale defaults to false here, so these denials count
        // as lasting.
        assertEquals(host.app.getString(R.string.permission_phone_setting_desc),
                settingsGuideAfter(new String[] { RECORD, PHONE }, new int[] { DENIED, DENIED }));
        assertEquals(host.app.getString(R.string.permission_record_and_file_manage_setting_desc),
                settingsGuideAfter(new String[] { RECORD, MEDIA }, new int[] { DENIED, DENIED }));
        assertEquals(host.app.getString(R.string.permission_record_setting_desc),
                settingsGuideAfter(new String[] { RECORD, MEDIA }, new int[] { DENIED, GRANTED }));
        // A denial that may still be asked for again goes back as a result.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD, true);
        assertNull(settingsGuideAfter(new String[] { RECORD }, new int[] { DENIED }));
    }

    @Test
    public void responseIsGrantedOnlyWhenAllGrantedOrAFolderCameBack() {
        // isGranted needs a non-empty answer with every entry granted, so one denial or no entries
        // gives false. The folder form is true for the granted recording root and false for an
        // empty string.
        assertTrue(new Response(new String[] { RECORD, MEDIA }, new int[] { GRANTED, GRANTED }, 1).isGranted());
        assertFalse(new Response(new String[] { RECORD, MEDIA }, new int[] { GRANTED, DENIED }, 1).isGranted());
        assertFalse(new Response(new String[0], new int[0], 1).isGranted());
        assertTrue(new Response(Util.SAF_URI_GRANTED_RECORD_ROOT, 1).isGranted());
        assertFalse(new Response("", 1).isGranted());
    }

    private PermissionActivity safScreen() throws Exception {
        // A fresh process has not yet found the folder granted.
        Field cached = Util.class.getDeclaredField("sHasRecordingPermission");
        cached.setAccessible(true);
        cached.setBoolean(null, false);
        // Releasing the persisted folder grant makes the folder check fail, so startRecord after
        // on() sends the user to PermissionActivity with the folder dialog.
        host.app.getContentResolver().releasePersistableUriPermission(
                Uri.parse(Util.SAF_URI_GRANTED_RECORD_ROOT), Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        host.on();
        host.binder.startRecord();
        FmTestHost.idle();
        return launched();
    }

    /**
     * Clicks the SafDialog button and checks that it opened the document-tree picker at the
     * initial recording root. It then answers as the picker would, with treeUri and read and write
     * grants, and idle runs whatever the answer posts.
     */
    private void pick(PermissionActivity activity, String treeUri) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(SafDialog.class, dialog.getClass());
        dialog.findViewById(R.id.layout_dialog_saf_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(Uri.parse(Util.SAF_URI_INITIAL_RECORD_ROOT),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse(treeUri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        FmTestHost.idle();
    }

    @Test
    public void folderGrantIsPersistedAndRecordingStarts() throws Exception {
        PermissionActivity activity = safScreen();
        pick(activity, Util.SAF_URI_GRANTED_RECORD_ROOT);
        // After the granted root is picked, the check against the initial root succeeds and the
        // service reports a recording start with an argument. stopRecord ends the recording before
        // tearDown.
        assertTrue(Util.hasSafPermission(host.app, Util.SAF_URI_INITIAL_RECORD_ROOT));
        host.await(() -> host.events.stream().anyMatch(e -> e.startsWith("onFmRecordStarted ")));
        host.binder.stopRecord();
    }

    @Test
    public void anotherFolderOrBackIsDenied() throws Exception {
        // Picking a different tree is refused with a denial toast, and nothing records.
        pick(safScreen(), "content://com.android.externalstorage.documents/tree/primary%3AMusic");
        assertEquals(host.app.getString(R.string.toast_saf_permission_denied),
                ShadowToast.getTextOfLatestToast());
        assertFalse(host.binder.isRecording());

        // A second attempt brings the folder screen back. Pressing back on its dialog finishes the
        // activity and shows exactly one more toast, with the same denial text.
        host.binder.startRecord();
        FmTestHost.idle();
        PermissionActivity activity = launched();
        int toasts = ShadowToast.shownToastCount();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(activity.isFinishing());
        FmTestHost.idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(host.app.getString(R.string.toast_saf_permission_denied),
                ShadowToast.getTextOfLatestToast());
    }
}
