/*
 * Base for FM service managers that turns state events raised by a subclass into callbacks on a
 * dedicated worker thread. Construction starts a HandlerThread and binds mWorkHandler to its
 * looper. Each notify method posts a message there, and the handler hands it first to the
 * overridable handleMessage hook, then forwards it to the IFmStateCallback or IFmScanListener
 * given to initFmServiceManager. The service-destroyed event ends the cycle by clearing the queue
 * and quitting the thread. Frequency and scan state are kept in protected fields that subclasses
 * update.
 */
package com.miui.fmradio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public abstract class AbsFmServiceManager implements IFmServiceManager {
    private static final String TAG = "Fm:s-AbsFmServiceMgr";

    private HandlerThread mHandlerThread;
    protected Context mContext;

    /**
     * Starts at the default frequency from Utils until a subclass changes it; getCurrentFrequency
     * returns this field unchanged.
     */
    protected int mFrequency = Utils.getDefaultFrequency();
    protected boolean mIsScanning = false;
    protected IFmStateCallback mFmStateCallback;
    protected IFmScanListener mFmScanListener;
    protected int mScanedCount;

    // message to notify fm state changed
    private static final int MSG_ABS_SERVICE_MANAGER_BASE = 10000;
    /**
     * Event codes run from 10001 to 10012. A subclass posting its own codes through sendMesage
     * must pick other values, or a code it does not consume in handleMessage is dispatched below
     * as the matching event.
     */
    private static final int MSG_SERVICE_READY = MSG_ABS_SERVICE_MANAGER_BASE + 1;
    private static final int MSG_SERVICE_DESTROYED = MSG_ABS_SERVICE_MANAGER_BASE + 2;
    private static final int MSG_SERVICE_ERROR = MSG_ABS_SERVICE_MANAGER_BASE + 3;
    private static final int MSG_FM_TURNED_ON = MSG_ABS_SERVICE_MANAGER_BASE + 4;
    private static final int MSG_FM_TURNED_OFF = MSG_ABS_SERVICE_MANAGER_BASE + 5;
    private static final int MSG_FM_TUNE_COMPLETE = MSG_ABS_SERVICE_MANAGER_BASE + 6;
    private static final int MSG_FM_SEEK_COMPLETE = MSG_ABS_SERVICE_MANAGER_BASE + 7;
    private static final int MSG_FM_AUDIO_PATH_CHANGED = MSG_ABS_SERVICE_MANAGER_BASE + 8;
    private static final int MSG_FM_RDS_CHANGED = MSG_ABS_SERVICE_MANAGER_BASE + 9;
    private static final int MSG_FM_SCAN_START = MSG_ABS_SERVICE_MANAGER_BASE + 10;
    private static final int MSG_FM_STATION_SCANED = MSG_ABS_SERVICE_MANAGER_BASE + 11;
    private static final int MSG_FM_SCAN_COMPLETE = MSG_ABS_SERVICE_MANAGER_BASE + 12;

    /**
     * Posts only while the work thread is alive, first removing any pending message with the same
     * code so that only the newest one of that kind is delivered. After the destroyed event has
     * quit the thread, the message is logged and discarded.
     */
    protected void sendMesage(int what, int arg1, int arg2, Object object) {
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mWorkHandler.removeMessages(what);
            mWorkHandler.obtainMessage(what, arg1, arg2, object).sendToTarget();
        } else {
            Log.e(TAG, "work thread not available");
        }
    }

    /**
     * Creates a new HandlerThread when none exists or the previous one has ended, starts it, and
     * returns its looper; HandlerThread.getLooper waits until the thread has prepared it.
     */
    protected Looper getLooper() {
        if ((mHandlerThread == null) || !mHandlerThread.isAlive()) {
            mHandlerThread = new HandlerThread(TAG);
        }
        mHandlerThread.start();

        return mHandlerThread.getLooper();
    }

    /**
     * Built during field initialization while mHandlerThread still holds its default null, so
     * getLooper always creates the thread here. Every callback below therefore runs on this worker
     * thread, not on the thread that called notify.
     */
    private Handler mWorkHandler = new Handler(getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The subclass hook sees every message first; returning true skips the default
            // dispatch below.
            if (AbsFmServiceManager.this.handleMessage(msg)) {
                return;
            }
            switch (msg.what) {
                case MSG_SERVICE_READY:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmServiceReady();
                    }
                    break;

                case MSG_SERVICE_DESTROYED:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmServiceDestroyed();
                    }
                    // Discards whatever is still queued behind the destroyed event and ends the
                    // thread. Later sendMesage calls find a null thread and only log an error.
                    mWorkHandler.removeCallbacksAndMessages(null);
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    break;

                case MSG_SERVICE_ERROR:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmServiceError(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_FM_TURNED_ON:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmTurnedOn();
                    }
                    break;

                case MSG_FM_TURNED_OFF:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmTurnedOff();
                    }
                    break;

                case MSG_FM_TUNE_COMPLETE:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmTuneCompleted(msg.arg1);
                    }
                    break;

                case MSG_FM_SEEK_COMPLETE:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmSeekCompleted(msg.arg1);
                    }
                    break;

                case MSG_FM_AUDIO_PATH_CHANGED:
                    if (mFmStateCallback != null) {
                        mFmStateCallback.onFmAudioPathChanged(msg.arg1);
                    }
                    break;

                case MSG_FM_RDS_CHANGED:
                    if (mFmStateCallback != null) {
                        // The RDS text travels in obj and is cast to String, matching what
                        // notifyFmRdsChanged puts there.
                        mFmStateCallback.onFmRdsChanged((String) msg.obj);
                    }
                    break;

                case MSG_FM_SCAN_START:
                    if (mFmScanListener != null) {
                        mFmScanListener.onScanStart();
                    }
                    break;

                case MSG_FM_STATION_SCANED:
                    if (mFmScanListener != null) {
                        mFmScanListener.onStationScaned(msg.arg1);
                    }
                    break;

                case MSG_FM_SCAN_COMPLETE:
                    if (mFmScanListener != null) {
                        mFmScanListener.onScanComplete(msg.arg1);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public int getCurrentFrequency() {
        return mFrequency;
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    public void initFmServiceManager(IFmStateCallback callback, IFmScanListener listener) {
        mFmStateCallback = callback;
        mFmScanListener = listener;
        init();
    }

    protected abstract void init();

    /**
     * Unlike sendMesage, the notify methods neither check the thread nor remove earlier messages
     * with the same code, so repeated events such as several scanned stations are each delivered,
     * in order.
     */
    protected void notifyServiceReady() {
        mWorkHandler.sendEmptyMessage(MSG_SERVICE_READY);
    }

    protected void notifyServiceDestroyed() {
        mWorkHandler.sendEmptyMessage(MSG_SERVICE_DESTROYED);
    }

    protected void notifyServiceError(int type, int error) {
        Message msg = mWorkHandler.obtainMessage(MSG_SERVICE_ERROR, type, error);
        mWorkHandler.sendMessage(msg);
    }

    protected void notifyFmTurnedOn() {
        mWorkHandler.sendEmptyMessage(MSG_FM_TURNED_ON);
    }

    protected void notifyFmTurnedOff() {
        mWorkHandler.sendEmptyMessage(MSG_FM_TURNED_OFF);
    }

    protected void notifyFmTuneCompleted(int freq) {
        Message msg = mWorkHandler.obtainMessage(MSG_FM_TUNE_COMPLETE, freq, 0);
        mWorkHandler.sendMessage(msg);
    }

    protected void notifyFmSeekCompleted(int freq) {
        Message msg = mWorkHandler.obtainMessage(MSG_FM_SEEK_COMPLETE, freq, 0);
        mWorkHandler.sendMessage(msg);
    }

    protected void notifyAudioPathChanged(int path) {
        Message msg = mWorkHandler.obtainMessage(MSG_FM_AUDIO_PATH_CHANGED, path, 0);
        mWorkHandler.sendMessage(msg);
    }

    protected void notifyFmRdsChanged(String rds) {
        Message msg = mWorkHandler.obtainMessage(MSG_FM_RDS_CHANGED, rds);
        mWorkHandler.sendMessage(msg);
    }

    protected void notifyFmScanStarted() {
        mWorkHandler.sendEmptyMessage(MSG_FM_SCAN_START);
    }

    protected void notifyFmStationScaned(int freq) {
        Message msg = mWorkHandler.obtainMessage(MSG_FM_STATION_SCANED, freq, 0);
        mWorkHandler.sendMessage(msg);
    }

    protected void notifyFmScanCompleted(int count) {
        Message msg = mWorkHandler.obtainMessage(MSG_FM_SCAN_COMPLETE, count, 0);
        mWorkHandler.sendMessage(msg);
    }

    /**
     * The default hook consumes nothing; subclasses override it to handle their own codes on the
     * work thread.
     */
    protected boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * No-op defaults; subclasses override the ones they need.
     */
    public void setInternalAntennaStatusByHeadset(boolean status) {}
    public void setMediaSessionActive(boolean status) {}
    public void mute() {}
    public void unMute() {}
    public void setFMVolumeIndex(int index) {}
}
