/*
 * Runs one MP3 recording of the FM audio source while an FmStorageMonitor watches the external
 * storage, and reports start, stop and errors through a single FmRecorderListener. A non-null
 * mRecorder is the recording state read by isRecording and getRecordingTimeInMillis, so
 * startRecord must run before stopRecord does anything. Errors from the storage monitor and from
 * the recorder both report to the listener and then call stopRecord. stopRecord stops the monitor,
 * releases the recorder, reports the stop, and then registers the file with Recordings when the
 * sound recorder package is installed.
 */
package com.miui.fmradio.recorder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.miui.fmradio.Utils;

import miuiy.media.Mp3Recorder;
import miuiy.provider.Recordings;

public class FmRecorder {

    public static final int ERR_WHAT_UNKNOWN = 0;
    public static final int ERR_WHAT_STARTFAILED = 1;

    public static final int ERR_CODE_LOCAL = 0;
    public static final int ERR_CODE_RECORDER = 1;
    public static final int ERR_CODE_MONITOR = 2;
    public static final int ERR_CODE_ACCESS = 3;

    private Mp3Recorder mRecorder;
    private Context mContext;
    private FmStorageMonitor mStorageMonitor;
    private String mOutFilePath;
    private FmRecorderListener mFmRecorderListener;

    private static final String TAG = "Fm:s-FmRecorder";

    public FmRecorder(Context context) {
        mContext = context;
    }

    public void startRecord(int quality, String outFilePath) {
        Log.i(TAG, "startRecord");

        boolean isStarted;

        // Mp3Recorder not allow start twice
        if (mRecorder != null) {
            // A start while a recording is active reports an error and stops the current recording
            // instead of starting a new one, so the caller has to start again.
            notifyRecordError(ERR_WHAT_UNKNOWN, ERR_CODE_RECORDER);
            stopRecord();
            Log.w(TAG, "mRecorder not null, return");
            return;
        }

        // The monitor is created on the first start and reused by later starts.
        if (mStorageMonitor == null) {
            mStorageMonitor = new FmStorageMonitor(mContext);
        }
        int storageErr = mStorageMonitor.startMonitor(new FmStorageMonitor.Listener() {
            @Override
            public void onError(int errCode) {
                Log.e(TAG, "storage error:" + errCode);
                // listener and stop
                notifyRecordError(ERR_CODE_MONITOR, errCode);
                stopRecord();
            }
        });

        // On a storage failure mRecorder is still null, so isRecording stays false and the
        // listener gets ERR_CODE_MONITOR with the monitor's code.
        if (storageErr != FmStorageMonitor.ERROR_SUCCESS) {
            mStorageMonitor.stopMonitor();
            notifyRecordError(ERR_CODE_MONITOR, storageErr);
            return;
        }
        // The path is stored before the start so that the started and stopped callbacks can report
        // it.
        mOutFilePath = outFilePath;
        mRecorder = new Mp3Recorder();
        mRecorder.setAudioSource(Utils.FRAMEWORK_AUDIO_SOURCE_FM);
        mRecorder.setQuality(quality);
        // Sampling rate and output bit rate are fixed; only the quality comes from the caller.
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setOutBitRate(32);
        mRecorder.setOutputFile(outFilePath);
        mRecorder.setOnErrorListener(new Mp3Recorder.RecordingErrorListener() {
            @Override
            public void onError(Mp3Recorder mr, int what) {
                Log.e(TAG, "Recorder error:" + what);
                // listener and stop
                notifyRecordError(ERR_CODE_RECORDER, what);
                stopRecord();
            }
        });
        try {
            // prepare must succeed before start; an exception from either one marks the start as
            // failed.
            mRecorder.prepare(mContext);
            mRecorder.start(mContext);
            isStarted = true;
            Log.i(TAG, "mRecorder.start()");
        } catch (Exception e) {
            isStarted = false;
            Log.e(TAG, "startRecord", e);
        }

        // On failure the monitor is stopped and the recorder is released and cleared so a later
        // start is not rejected as a second start; no started callback fires.
        if (!isStarted) {
            Log.w(TAG, "startRecord failed");
            mStorageMonitor.stopMonitor();
            notifyRecordError(ERR_WHAT_UNKNOWN, ERR_WHAT_STARTFAILED);
            try {
                // stop can throw on a recorder that never started, so it is wrapped to make sure
                // release still runs.
                mRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "startRecord", e);
            }
            mRecorder.release();
            mRecorder = null;
        } else {
            notifyRecordStarted();
        }
    }

    /**
     * Returns at once when nothing is recording, so repeated calls from the error callbacks and
     * from the manager do nothing.
     */
    public synchronized void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        Log.i(TAG, "stopRecord");

        mStorageMonitor.stopMonitor();

        // The duration is read while the recorder is still live and is later passed to
        // Recordings.notifyRecording.
        long totalTimes = mRecorder.getRecordingTimeInMillis();

        try {
            // A failed stop is reported as ERR_CODE_LOCAL, but the recorder is still released and
            // the stop callback still fires.
            mRecorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "stopRecord", e);
            notifyRecordError(ERR_CODE_LOCAL, ERR_WHAT_UNKNOWN);
        }
        mRecorder.release();
        DocumentFile outputRecordFile = mRecorder.getOutputFile();

        // The field is cleared before onRecordStopped, so the listener already sees isRecording()
        // as false.
        mRecorder = null;

        notifyRecordStopped();

        // The recording is registered with Recordings only when the sound recorder package is
        // present; a failure there is only logged.
        if (!isSoundRecordInstall()) {
            return;
        }

        try {
            Recordings.notifyRecording(mContext, mOutFilePath, outputRecordFile, totalTimes);
        } catch (Exception e) {
            Log.e(TAG, "Recordings.notifyRecording", e);
        }
    }

    private boolean isSoundRecordInstall() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.android.soundrecorder", 0);
            if (packageInfo != null && packageInfo.versionCode > 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            /* Intentionally blank */
        }
        return false;
    }

    public long getRecordingTimeInMillis() {
        return isRecording() ? mRecorder.getRecordingTimeInMillis() : 0;
    }

    public boolean isRecording() {
        return mRecorder != null;
    }

    /**
     * Passing null turns off all callbacks, because each notify method checks the listener for
     * null.
     */
    public void setRecorderListener(FmRecorderListener listener) {
        mFmRecorderListener = listener;
    }

    private void notifyRecordStarted() {
        if (mFmRecorderListener != null) {
            mFmRecorderListener.onRecordStarted(mOutFilePath);
        }
    }

    private void notifyRecordError(int what, int code) {
        if (mFmRecorderListener != null) {
            mFmRecorderListener.onRecordError(what, code);
        }
    }

    private void notifyRecordStopped() {
        if (mFmRecorderListener != null) {
            mFmRecorderListener.onRecordStopped(mOutFilePath);
        }
    }

    public interface FmRecorderListener {
        void onRecordError(int what, int code);

        void onRecordStarted(String outFilePath);

        void onRecordStopped(String outFilePath);
    }
}
