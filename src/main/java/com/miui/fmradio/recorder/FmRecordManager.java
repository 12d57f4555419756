/*
 * Names an FM recording file from the tuned frequency, drives FmRecorder to capture it, and
 * afterwards posts a notification that leads to the saved recordings. startRecord makes sure the
 * recording directory exists, builds the file path, attaches the caller's listener and starts the
 * recorder. stopRecord, isRecording and getRecordTime pass through to the same FmRecorder and
 * treat a null recorder as not recording. showRecordNotification runs on its own: it needs the
 * sound recorder package and notification permission, raises an unread counter kept by Recordings,
 * and opens either that package's preview screen or a file explorer on the recording directory.
 */
package com.miui.fmradio.recorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.miui.fmradio.Utils;
import com.miui.fmradio.permission.Util;
import com.miui.fmservice.R;

import java.io.File;

import miui.os.Build;
import miui.provider.Recordings;
import miui.util.RecordingNameUtils;

import miuix.os.Environment;

public class FmRecordManager {

    private Context mContext;
    private FmRecorder.FmRecorderListener mFmRecorderListener;

    private static final String TAG = "Fm:s-FmRecordManager";

    /**
     * A drawable resource id serves as the notification id, and every post uses it, so each new
     * recording notification replaces the one before.
     */
    private static final int NOTIFICATION_ID_REC = miuix.media.R.drawable.ic_clock_black_24dp;
    public static final String NOTIFICATION_REC_TYPE = "type_fm";
    private static final String EXTENSION_RECORD_FILE = ".mp3";

    private FmRecorder mFmRecorder;
    /**
     * Computed once when the class loads; the file explorer fallback in showRecordNotification
     * also opens this path.
     */
    public static final String RECORD_DIRECTORY_PATH = Environment.getExternalStorageMiuiDirectory().getAbsolutePath() + "/sound_recorder/fm_rec";

    public FmRecordManager(Context context, FmRecorder.FmRecorderListener listener) {
        mContext = context;
        mFmRecorderListener = listener;
        // The recorder is created here, so the null check in startRecord only matters if this
        // field is ever cleared.
        mFmRecorder = new FmRecorder(mContext);
    }

    public void startRecord(int frequency) {
        if (mFmRecorder == null) {
            mFmRecorder = new FmRecorder(mContext);
        }

        // The encoder quality comes from an integer resource looked up by raw id and is passed
        // unchanged to FmRecorder.startRecord.
        int mp3Quality = mContext.getResources().getInteger(285933593);

        File dir = new File(RECORD_DIRECTORY_PATH);
        Log.d(TAG, "startRecord, record path: " + RECORD_DIRECTORY_PATH);
        if (!dir.exists()) {
            Log.d(TAG, "record dir not exist, create it !!");
            // If the directory is missing and cannot be created, the listener gets
            // onRecordError(ERR_WHAT_UNKNOWN, ERR_CODE_RECORDER) and recording never starts.
            if (!dir.mkdirs()) {
                if (mFmRecorderListener != null) {
                    mFmRecorderListener.onRecordError(FmRecorder.ERR_WHAT_UNKNOWN, FmRecorder.ERR_CODE_RECORDER);
                }
                Log.d(TAG, "Failed to mkdir");
                return;
            }
        }
        // The file name is built from the frequency run through Utils.formatFrequency and the
        // station format string, with the .mp3 extension added.
        String fmFreqRecord = mContext.getString(R.string.station_freq_format, Utils.formatFrequency(frequency));
        File file = new File(dir, RecordingNameUtils.generatFMRecordName(mContext, fmFreqRecord, EXTENSION_RECORD_FILE));
        // The listener is attached before the start so that the started or error callback raised
        // inside FmRecorder.startRecord reaches the caller.
        mFmRecorder.setRecorderListener(mFmRecorderListener);
        mFmRecorder.startRecord(mp3Quality, file.getAbsolutePath());
    }

    public void stopRecord() {
        if (isRecording()) {
            Log.d(TAG, "stopRecord");
            mFmRecorder.stopRecord();
        }
    }

    public boolean isRecording() {
        return mFmRecorder != null && mFmRecorder.isRecording();
    }

    public long getRecordTime() {
        return mFmRecorder != null ? mFmRecorder.getRecordingTimeInMillis() : 0;
    }

    /**
     * Returns true only when package info is found with a versionCode above zero; a missing
     * package is caught and yields false.
     */
    private boolean isSoundRecordInstall() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.android.soundrecorder", 0);
            if (packageInfo != null && packageInfo.versionCode > 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showRecordNotification(NotificationManager nm, String path) {
        Log.i(TAG, "showRecordNotification");

        if (!isSoundRecordInstall()) {
            Log.e(TAG, "soundrecord not install");
            return;
        }

        if (!Util.hasPermissions(mContext, new String[]{Manifest.permission.POST_NOTIFICATIONS})) {
                Log.e(TAG, "showRecordNotification, but no notification permission");
                return;
        }

        try {
            // The stored count is read and then raised by one, for example 2 becomes 3, which is
            // the number shown in the plural content text.
            int unreadCount = Recordings.getNotificationUnreadCount(mContext, NOTIFICATION_REC_TYPE);
            unreadCount++;
            long timeInMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setClassName("com.android.soundrecorder", "com.android.soundrecorder.RecordPreviewActivity");
            // When the preview activity cannot be resolved, the intent is rebuilt to open a file
            // explorer on the recording directory instead.
            if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {
                intent = new Intent();
                intent.setClassName("com.android.fileexplorer", "com.android.fileexplorer.FileExplorerTabActivity");
                intent.setData(Uri.parse("file://" + RECORD_DIRECTORY_PATH));
            } else {
                // Only when this is the first unread recording does the intent point at this exact
                // file through the fmrec scheme; otherwise the picker opens the containing
                // directory.
                if (unreadCount == 1) {
                    intent.setData(Uri.parse("fmrec://" + path));
                }
                intent.setAction("android.intent.action.PICK");
                intent.putExtra("extra_dirpath", new File(path).getParent());
                intent.putExtra("extra_rectype", NOTIFICATION_REC_TYPE);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Dismissing the notification sends this broadcast to the sound recorder package,
            // tagged with the FM record type.
            Intent deleteIntent = new Intent("com.android.soundrecorder.action.CANCEL_NOTIFICATION");
            deleteIntent.putExtra("extra_rectype", NOTIFICATION_REC_TYPE);
            PendingIntent delIntent = PendingIntent.getBroadcast(mContext, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
            nm.notify(NOTIFICATION_ID_REC, new Notification.Builder(mContext, "channel_id_fm").setAutoCancel(true)
                    .setSmallIcon(R.drawable.fm_statusbar_icon).setContentTitle(mContext.getString(R.string.notification_rec_title))
                    .setTicker(mContext.getString(R.string.record_completed)).setContentText(mContext.getResources().getQuantityString(R.plurals.notification_rec_content, unreadCount, unreadCount))
                    .setContentIntent(pendingIntent).setWhen(timeInMillis).setDeleteIntent(delIntent).build());
            // On tablet builds the raised count is not saved back, so the next notification starts
            // again from the same stored value.
            if (!Build.IS_TABLET) {
                Recordings.setNotificationUnreadCount(mContext, NOTIFICATION_REC_TYPE, unreadCount, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "showRecordNotification fail,soundrecord not install");
            e.printStackTrace();
        }
    }
}
