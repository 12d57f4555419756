package com.miui.fmradio.recorder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.DateUtils;

import miuix.os.Environment;

/**
 * Monitor the sdcard. If sdcard is unmounted, call listener.
 * if the free space of sdcard is lower than threshold, call listener to warn user stop recording.
 * In order for better performance, we check the storage every CHECK_STORAGE_SPACE_DELAY.
 *
 */
public class FmStorageMonitor {
    // check the external storage every one minute
    public static final int CHECK_STORAGE_SPACE_DELAY = (int) DateUtils.MINUTE_IN_MILLIS;

    // dafault: the low threshold is 1 Mega bytes
    public static final int LOW_STORAGE_ABS_THRESHOLD = 1024 * 1024;

    public static final int ERROR_SUCCESS = 0;

    // storage is very low to record.
    public static final int ERROR_LOW_STORAGE = 1;

    // SDCard is unmounted
    public static final int ERROR_SDCARD_UNMOUNTED = 2;

    public static final int EVENT_CHECK_STORAGE_SPACE = 0;

    private Listener mListener;
    private Context mContext;
    long time;

    /**
     * The handler uses the main looper, so periodic checks and their listener calls run on the
     * main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_STORAGE_SPACE:
                    checkStorageSpace();
                    break;
            }
        }
    };

    private boolean mReceiverRegistered = false;
    /**
     * Any eject or unmount broadcast for the monitored storage ends monitoring; only those two
     * actions are reported as errors.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // only monitor the current storage
            if (!isCurrentStorage(intent)) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                mListener.onError(ERROR_SDCARD_UNMOUNTED);
            }
            stopMonitor();
        }
    };

    /**
     * Matches only when the broadcast path equals the primary external storage path exactly; a
     * broadcast with no data never matches.
     */
    private boolean isCurrentStorage(Intent intent) {
        if (intent.getData() == null) {
            return false;
        }
        String mountedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return mountedPath.equals(intent.getData().getPath());
    }

    public interface Listener {
        void onError(int errorCode);
    }

    public FmStorageMonitor(Context context) {
        mContext = context;
    }

    private boolean isStorageSpaceLow() {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize = stats.getBlockSize();
        long availCount = stats.getAvailableBlocks();
        // Long math avoids int overflow on large volumes. Example: 255 free blocks of 4096 bytes
        // gives 1,044,480 bytes, below the 1,048,576 threshold, so storage counts as low.
        long availSize = availCount * blockSize;
        return availSize < LOW_STORAGE_ABS_THRESHOLD;
    }

    private void checkStorageSpace() {
        // Low space is reported once and monitoring stops; otherwise the next check is scheduled
        // one minute later.
        if (isStorageSpaceLow()) {
            if (mListener != null) {
                mListener.onError(ERROR_LOW_STORAGE);
            }
            stopMonitor();
        } else {
            mHandler.sendEmptyMessageDelayed(EVENT_CHECK_STORAGE_SPACE, CHECK_STORAGE_SPACE_DELAY);
        }
    }

    /**
     * start to monitor the SDCard status. If the SDcard is removed, or the free
     * space of SDCard is lower than 1M, call listener.onError().
     *
     * @param listener
     * @return errCode. check the error type
     *
     * <ul>
     * <li> {@link FmStorageMonitor#ERROR_SDCARD_UNMOUNTED}
     * <li> {@link FmStorageMonitor#ERROR_LOW_STORAGE}
     * </ul>
     *
     * @see FmStorageMonitor.Listener
     */
    public int startMonitor(FmStorageMonitor.Listener listener) {

        time = SystemClock.elapsedRealtime();
        // These checks run before the listener is stored, so an early error return leaves no
        // receiver or timer running.
        if (!Environment.isExternalStorageMounted()) {
            return ERROR_SDCARD_UNMOUNTED;
        }

        if (isStorageSpaceLow()) {
            return ERROR_LOW_STORAGE;
        }

        // A null listener passes the checks but starts no monitoring.
        if (listener != null) {
            mListener = listener;
        } else {
            return ERROR_SUCCESS;
        }
        // The flag prevents registering the same receiver twice on repeated starts.
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: data URI; a filter without this scheme would not
            // match them.
            filter.addDataScheme("file");
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
        // The first periodic check comes one minute after the initial check above.
        mHandler.sendEmptyMessageDelayed(EVENT_CHECK_STORAGE_SPACE, CHECK_STORAGE_SPACE_DELAY);
        return ERROR_SUCCESS;
    }

    /**
     * Can be called repeatedly; the registration flag prevents a second unregister.
     */
    public void stopMonitor() {
        mHandler.removeMessages(EVENT_CHECK_STORAGE_SPACE);
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        mListener = null;
    }

}
