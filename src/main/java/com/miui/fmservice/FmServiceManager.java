/*
 * Adapts a bound FmService to the IFmServiceManager interface. One shared instance binds the
 * service in init; when the connection arrives it registers a listener, starts the service at the
 * current frequency and reports readiness. Commands are forwarded as asynchronous requests and are
 * dropped while no service is bound. Results return through the FmListener callback, which updates
 * the inherited mFrequency and scan state before raising notifications, so scanning is a loop
 * driven by those callbacks. destroy unbinds and clears the shared instance.
 */
package com.miui.fmservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.fmradio.FmListener;
import com.android.fmradio.FmService;
import com.android.fmradio.FmUtils;
import com.miui.fmradio.AbsFmServiceManager;
import com.miui.fmradio.IFmServiceManager;
import com.miui.fmradio.Utils;

public class FmServiceManager extends AbsFmServiceManager {
    private static final String TAG = "Fm:FmServiceManager";

    private static FmServiceManager sInstance;

    private FmService mService;

    private Context mContext;
    private boolean mIsScanAbort;
    /**
     * Target of the last tuneFm call; -1 means no target yet, in which case every finished tune is
     * reported.
     */
    private int mTuningToFreq = -1;

    private FmServiceManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Builds the manager lazily on first call and keeps that first context; a context passed on
     * later calls is ignored until destroy clears the instance.
     */
    public static IFmServiceManager getFmServiceManager(
            Context ctx) {
        if (sInstance == null) {
            sInstance = new FmServiceManager(ctx);
        }
        return sInstance;
    }

    @Override
    protected void init() {
        bindFmService();
    }

    private void bindFmService() {
        Intent intent = new Intent(mContext, FmService.class);
        // BIND_AUTO_CREATE starts the service if needed; a refused bind is only logged, so
        // isFmServiceReady keeps returning false.
        if (!mContext.bindService(intent, mFmServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Cannot bind FmService");
        }
    }

    private void unbindFmService() {
        // The listener is removed before unbinding so no callback reaches this manager after
        // teardown.
        if (mService != null) {
            if (mFmRadioListener != null) {
                mService.unregisterFmRadioListener(mFmRadioListener);
            }
        }

        // Also unbinds a binding whose connection has not arrived yet.
        try {
            mContext.unbindService(mFmServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unbindFmService failed", e);
        }

        // Clearing the reference makes every forwarding method a no-op from here on.
        mService = null;
    }

    /**
     * Service connection the FmService.
     */
    private ServiceConnection mFmServiceConnection = new ServiceConnection() {

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be FmService's in-process ServiceBinder.
            mService = ((FmService.ServiceBinder) service).getService();
            Log.v(TAG, "onServiceConnected mFmService = " + mService);

            if (mService != null) {
                mService.registerFmRadioListener(mFmRadioListener);
                // mFrequency here is whatever turnFmOn stored before the connection arrived, or
                // the inherited initial value.
                mService.initService(mFrequency);
                notifyServiceReady();
            } else {
                Log.e(TAG, "onServiceConnected, mFmService is null");
            }
        }

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    @Override
    public boolean isFmServiceReady() {
        // Ready needs both a bound service and the service's own init flag.
        return mService != null && mService.isServiceInited();
    }

    @Override
    public void turnFmOn(int frequency) {
        Log.v(TAG, "turnFmOn frequency = " + frequency);

        this.mFrequency = frequency;

        // An invalid request is replaced by the default, and the value is stored even without a
        // service so the later connection starts there.
        if (!Utils.isValidFrequency(frequency)) {
            mFrequency = Utils.getDefaultFrequency();
        }

        if (mService != null) {
            mService.powerUpAsync(FmUtils.computeFrequency(Utils.toServiceUsedFrequency(mFrequency)));
        }
    }

    @Override
    public void turnFmOff() {
        if (mService != null) {
            mService.powerDownAsync();
        }
    }

    @Override
    public boolean isFmOn() {
        return mService != null && mService.getPowerStatus() == FmService.POWER_UP;
    }

    @Override
    public boolean tuneFm(int frequency) {
        Log.e(TAG, "tuneFm frequency = " + frequency + " serviceUsed = " +
                Utils.toServiceUsedFrequency(frequency));

        // Recorded so the tune-finished callback can hold back the completion notice when the
        // radio lands elsewhere.
        mTuningToFreq = frequency;

        if (mService != null) {
            mService.tuneStationAsync(FmUtils.computeFrequency(Utils.toServiceUsedFrequency(frequency)));
        }

        // Returns true whether or not the request was forwarded.
        return true;
    }

    @Override
    public boolean seekFm(boolean isSeekUp) {
        Log.v(TAG, "seekFm forward = " + isSeekUp);

        if (mService != null) {
            // Seeking starts from the last reported frequency in mFrequency, not from a pending
            // tune target.
            mService.seekStationAsync(FmUtils.computeFrequency(Utils.toServiceUsedFrequency(mFrequency)),
                    isSeekUp);
        }

        return true;
    }

    @Override
    public void setAudioPath(int audioPath) {
        // Audio path 2 routes to the speaker
        if (mService != null) {
            mService.setSpeakerPhoneOn(audioPath == Utils.AUDIO_PATH_SPEAKER);
        }

        notifyAudioPathChanged(audioPath);
    }

    @Override
    public int getAudioPath() {
        // 2: speaker, 1: otherwise, -1: no service
        return mService == null ? Utils.AUDIO_PATH_INVALID :
                mService.isSpeakerUsed() ? Utils.AUDIO_PATH_SPEAKER
                        : Utils.AUDIO_PATH_HEADSET;
    }

    @Override
    public void destroy()
    {
        Log.v(TAG, "FmServiceManager destroy");

        unbindFmService();

        // A later getFmServiceManager call then builds a new manager, which binds again through
        // init.
        sInstance = null;

        notifyServiceDestroyed();
    }

    @Override
    public void scanStations() {
        // These flags must be set before tuneFm, because the tune-finished callback reads
        // mIsScanning to start the seek loop.
        mIsScanning = true;
        mIsScanAbort = false;
        mScanedCount = 0;
        tuneFm(Utils.getMinFrequency());
    }

    @Override
    public void abortScanStation() {
        if (mService != null) {
            // The flag is read by the seek-finished callback, which then ends the loop and reports
            // the count found so far.
            mIsScanAbort = true;
            mService.stopScan();
        }
    }

    @Override
    public void setMediaSessionActive(boolean active)
    {
        if (mService != null) {
            mService.setSessionActive(active);
        }
    }

    @Override
    public void setInternalAntennaStatusByHeadset(boolean isPlugIn) {
        int antenna = isPlugIn ?
                0 : 1;
        // Any exception from switchAntenna is logged and swallowed, not passed to the caller.
        try {
            if (mService != null){
                mService.switchAntenna(antenna);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not setInternalAntennaStatusByHeadset:" + isPlugIn, e);
        }
    }

    @Override
    public void mute() {
        if (mService != null) {
            mService.setMute(true);
        }
    }

    @Override
    public void unMute() {
        if (mService != null) {
            mService.setMute(false);
        }
    }

    private FmListener mFmRadioListener = new FmListener() {
        @Override
        public void onCallBack(Bundle bundle) {
            // The bundle's callback_flag selects the event; flags not listed below are ignored.
            int flag = bundle.getInt("callback_flag");
            Log.v(TAG, "onCallBack flag = " + flag);
            switch (flag) {
                case FmService.MSGID_POWERUP_FINISHED:
                    notifyFmTurnedOn();
                    break;
                case FmService.MSGID_TUNE_FINISHED:
                    mFrequency = Utils.toUnifiedFrequency(FmUtils.computeStation(bundle
                            .getFloat("key_tune_to_station")));
                    Log.d(TAG, "tune finished frequency = " + mFrequency);
                    if (mIsScanning) {
                        // During a scan, reaching the minimum frequency triggers the first upward
                        // seek.
                        seekFm(true);
                        notifyFmScanStarted();
                    } else if (mTuningToFreq == -1 || mTuningToFreq == mFrequency) {
                        notifyFmTuneCompleted(mFrequency);
                    }
                    break;
                case FmService.MSGID_POWERDOWN_FINISHED:
                    notifyFmTurnedOff();
                    break;
                case FmService.MSGID_SEEK_FINISHED:
                    // The frequency before this seek is kept so the scan can tell whether the seek
                    // moved upward.
                    int filterFreq = mFrequency;
                    mFrequency = Utils.toUnifiedFrequency(FmUtils.computeStation(bundle
                            .getFloat("key_seek_to_station")));
                    Log.v(TAG, "seek finished frequency = " + mFrequency);

                    if (mIsScanning) {
                        // Example: a seek from 980 to 1012 counts the station and seeks again,
                        // while a result of 875 after 1075 ends the scan with the current count.
                        if (mFrequency > filterFreq) {
                            if (Utils.isValidFrequency(mFrequency)) {
                                mScanedCount++;
                                notifyFmStationScaned(mFrequency);
                            }

                            if (!mIsScanAbort) {
                                mIsScanAbort = false;
                                seekFm(true);
                            } else {
                                notifyFmScanCompleted(mScanedCount);
                                mIsScanning = false;
                            }
                        } else {
                            notifyFmScanCompleted(mScanedCount);
                            mIsScanning = false;
                        }
                    } else {
                        // Outside a scan, a finished seek is reported as a plain seek result.
                        notifyFmSeekCompleted(mFrequency);
                    }
                    break;
            }
        }
    };

}
