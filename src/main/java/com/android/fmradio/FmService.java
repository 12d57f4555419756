/*
 * Runs the FM chip from a bound service. Power, tune and seek requests are posted to one worker
 * HandlerThread, so they run one at a time in the order they were called. Each one finishes by
 * building a Bundle and handing it to every registered FmListener on that worker thread. The
 * worker writes the power state while binder clients read it, which is why that state is volatile.
 * onCreate must run before any Async call, because it creates the worker. stopScan, switchAntenna
 * and setMute skip the queue and call the proxy on the caller's thread.
 */
package com.android.fmradio;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.miui.fmradio.FmMediaButtonIntentReceiver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the FM chip. The *Async calls run on the service's worker thread through FmNativeProxy and
 * report to the registered FmListeners with a "callback_flag": 9 powered up, 10 powered down,
 * 15 tune finished, 16 seek finished. Frequencies are in MHz.
 */
public class FmService extends Service {
    private static final String TAG = "FmService";

    public static final int POWER_UP = 0;
    public static final int POWER_DOWN = 1;

    public static final int MSGID_POWERUP_FINISHED = 9;
    public static final int MSGID_POWERDOWN_FINISHED = 10;
    public static final int MSGID_TUNE_FINISHED = 15;
    public static final int MSGID_SEEK_FINISHED = 16;

    /**
     * Returned from onBind; getService hands clients the service object itself.
     */
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Copy-on-write, so notifyListeners on the worker walks a snapshot while clients register or
     * unregister from other threads. addIfAbsent means a listener registered twice is still called
     * once per event.
     */
    private final CopyOnWriteArrayList<FmListener> mListeners = new CopyOnWriteArrayList<>();
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private AudioManager mAudioManager;
    private MediaSession mSession;

    /**
     * Starts at POWER_DOWN, and only tasks on the worker change it.
     */
    private volatile int mPowerStatus = POWER_DOWN;
    private volatile boolean mIsServiceInited;
    private volatile boolean mIsSpeakerUsed;

    public class ServiceBinder extends Binder {
        public FmService getService() {
            return FmService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorkerThread = new HandlerThread(TAG);
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSession = new MediaSession(this, TAG);
        // Media keys reach the app's receiver only through its active session.
        mSession.setMediaButtonBroadcastReceiver(
                new ComponentName(this, FmMediaButtonIntentReceiver.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Posted before quitSafely, which still delivers messages already due. An FM left powered
        // up is therefore powered down, and listeners get flag 10, before the thread ends.
        mWorkerHandler.post(() -> {
            if (mPowerStatus == POWER_UP) {
                powerDown();
            }
        });
        mWorkerThread.quitSafely();
        mSession.release();
        super.onDestroy();
    }

    public void registerFmRadioListener(FmListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterFmRadioListener(FmListener listener) {
        mListeners.remove(listener);
    }

    public void initService(int iCurrentStation) {
        mIsServiceInited = true;
    }

    public boolean isServiceInited() {
        return mIsServiceInited;
    }

    public int getPowerStatus() {
        return mPowerStatus;
    }

    public void powerUpAsync(float frequency) {
        mWorkerHandler.post(() -> {
            // A failed power up leaves the chip closed and reports powered down.
            if (FmNativeProxy.openDev() && FmNativeProxy.powerUp(frequency)) {
                mPowerStatus = POWER_UP;
                // Only a successful power up activates the session; powerDown leaves the session
                // as it was.
                mSession.setActive(true);
                notifyListeners(MSGID_POWERUP_FINISHED, null, 0);
            } else {
                Log.e(TAG, "powerUp failed at " + frequency);
                FmNativeProxy.closeDev();
                mPowerStatus = POWER_DOWN;
                notifyListeners(MSGID_POWERDOWN_FINISHED, null, 0);
            }
        });
    }

    public void powerDownAsync() {
        mWorkerHandler.post(this::powerDown);
    }

    private void powerDown() {
        // Sets POWER_DOWN and reports flag 10 whatever the proxy calls do, so listeners always see
        // the end of playback.
        FmNativeProxy.powerDown(0);
        FmNativeProxy.closeDev();
        mPowerStatus = POWER_DOWN;
        notifyListeners(MSGID_POWERDOWN_FINISHED, null, 0);
    }

    public void tuneStationAsync(float frequency) {
        mWorkerHandler.post(() -> {
            if (FmNativeProxy.tune(frequency)) {
                // Reports the requested frequency, not one read back from the chip. A failed tune
                // only logs, so listeners get no flag 15 for it.
                notifyListeners(MSGID_TUNE_FINISHED, "key_tune_to_station", frequency);
            } else {
                Log.e(TAG, "tune failed at " + frequency);
            }
        });
    }

    public void seekStationAsync(float frequency, boolean isUp) {
        mWorkerHandler.post(() -> {
            // The frequency is the one given when the task was posted, even if a tune queued
            // earlier has since moved the chip. Only a negative result counts as failure; 0 would
            // be reported as a found station.
            float station = FmNativeProxy.seek(frequency, isUp);
            // A failed seek reports the frequency it started from.
            notifyListeners(MSGID_SEEK_FINISHED, "key_seek_to_station",
                    station < 0 ? frequency : station);
        });
    }

    public boolean stopScan() {
        // Not posted, so it is not held back behind a seek queued or running on the worker.
        return FmNativeProxy.stopScan();
    }

    public void setSpeakerPhoneOn(boolean isSpeaker) {
        mAudioManager.setSpeakerphoneOn(isSpeaker);
        // Records what was requested, not a value read back from AudioManager.
        mIsSpeakerUsed = isSpeaker;
    }

    public boolean isSpeakerUsed() {
        return mIsSpeakerUsed;
    }

    public void setSessionActive(boolean active) {
        mSession.setActive(active);
    }

    public int switchAntenna(int antenna) {
        return FmNativeProxy.switchAntenna(antenna);
    }

    public int setMute(boolean mute) {
        return FmNativeProxy.setMute(mute);
    }

    /**
     * One Bundle instance is shared by all listeners. A null key, as for the power events, leaves
     * only callback_flag in it. A listener that throws ends the loop, so listeners after it miss
     * that event.
     */
    private void notifyListeners(int flag, String key, float frequency) {
        Bundle bundle = new Bundle();
        bundle.putInt("callback_flag", flag);
        if (key != null) {
            bundle.putFloat(key, frequency);
        }
        for (FmListener listener : mListeners) {
            listener.onCallBack(bundle);
        }
    }
}
