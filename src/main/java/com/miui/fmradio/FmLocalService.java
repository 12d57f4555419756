/*
 * Runs the FM radio as a bound foreground service. Clients bind through LocalBinder and call
 * initFmService, which gets an IFmServiceManager; the manager reports back asynchronously through
 * the IFmStateCallback and IFmScanListener methods. mFmState tracks progress through the STATE_
 * constants, and each turn-on or turn-off waits for the matching onFmTurnedOn or onFmTurnedOff.
 * Every manager or recorder event becomes a Handler message, so client callbacks go out from the
 * handler's thread. Receivers for headset, media-button and kill broadcasts, the call-state
 * listener and the audio focus listener turn outside events into starts, stops, seeks and route
 * changes. When no client is active the manager is destroyed, and onFmServiceDestroyed then either
 * re-inits or stops the service.
 */
package com.miui.fmradio;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.miui.fmradio.permission.PermissionHelper;
import com.miui.fmradio.permission.Util;
import com.miui.fmradio.recorder.FmRecordManager;
import com.miui.fmradio.recorder.FmRecorder;
import com.miui.fmservice.FmServiceManager;
import com.miui.fmservice.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class FmLocalService extends Service implements IFmStateCallback, IFmScanListener {
    private static String TAG = "Fm:s-" + FmLocalService.class.getSimpleName();
    /**
     * Values of mFmState. initFmService moves UNINITIATED to INITING. onFmServiceReady moves
     * INITING to ON or OFF. turnFmOn moves OFF to STARTING, and onFmTurnedOn moves STARTING to ON.
     * turnFmOff moves ON to STOPING, and onFmTurnedOff or certain errors set OFF. destroyFmService
     * sets DESTROYING, and onFmServiceDestroyed returns to UNINITIATED.
     */
    public static final int STATE_UNINITIATED = 0;
    public static final int STATE_INITING = 1;
    public static final int STATE_STARTING = 2;
    public static final int STATE_ON = 3;
    public static final int STATE_STOPING = 4;
    public static final int STATE_OFF = 5;
    public static final int STATE_DESTROYING = 6;
    /**
     * Idle limit for CheckThread: after a user stop, clients are told to clean up once this many
     * milliseconds have passed since mTurnOffAtPhoneTime without FM coming back on.
     */
    private static final int MILLIS_DESTROY_WHEN_IDLE = 60000;
    /**
     * CheckThread's poll period, so the 60000 ms limit is crossed after roughly 120 polls.
     */
    private static final int MILLIS_FOREGROUND_CHECK_DELAY = 500;
    /**
     * Handler message codes. Each one forwards a manager, recorder or service event to the
     * registered clients, so client callbacks never run on the thread that reported the event.
     */
    private static final int MSG_SERVICE_READY = 1;
    private static final int MSG_FM_TURNED_ON = 2;
    private static final int MSG_FM_TURNED_OFF = 3;
    private static final int MSG_SERVICE_ERROR = 4;
    private static final int MSG_FM_TUNE_COMPLETE = 5;
    private static final int MSG_FM_SEEK_COMPLETE = 6;
    private static final int MSG_FM_AUDIO_PATH_CHANGED = 7;

    private static final int MSG_FM_RDS_CHANGED = 8;
    private static final int MSG_FM_SCAN_START = 9;
    private static final int MSG_FM_STATION_SCANED = 10;
    private static final int MSG_FM_SCAN_COMPLETE = 11; // arg1: scan fm stations
                                                        // count.
    private static final int MSG_FM_RECORD_STARTED = 12; // obj: file path.
    private static final int MSG_FM_RECORD_ERROR = 13; // arg1: recorder errType; arg2: recorder what.
    private static final int MSG_FM_RECORD_STOPED = 14; // obj: file path.

    private static final int MSG_FM_SLEEP_MODE_CHANGED = 15;
    private static final int MSG_HEADSET_STATE_CHANGED = 16; // arg1:1 connect 0 disconnect.
    private static final int MSG_HANDLE_AUDIO_FOCUS_CHANGE = 17;

    /**
     * A drawable resource id doubles as the foreground notification id. Resource ids are nonzero,
     * which startForeground requires.
     */
    public static final int NOTIFICATION_ID = R.drawable.fm_statusbar_icon;
    /**
     * The channel is created in onCreate with low importance before any notification is built with
     * this id.
     */
    private static final String CHANNEL_ID = "channel_id_fm";

    /**
     * Set at the end of onCreate and cleared in onDestroy. It is static, so isInstantiated can
     * answer without a binding.
     */
    private static boolean sIsInstantiated;
    /**
     * Volatile because seekFm, tuneFm and onUnbind read it without the service lock, while the
     * synchronized methods write it.
     */
    private volatile int mFmState = STATE_UNINITIATED; // FmState
    private AudioManager mAudioManager;
    private AudioFocusListener mAudioFocusListener;

    private TelephonyManager mTelephonyManager;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private ActivityManager mActivityManager;
    /**
     * Starts true, so with no callbacks isClientActive is false until an automatic stop sets this
     * to false. onFmServiceReady and onFmTurnedOff also read it to decide on auto-restart or
     * teardown.
     */
    private boolean mTurnOffByUser = true;
    /**
     * While true, isClientActive returns true and onFmTurnedOff neither destroys the manager nor
     * starts CheckThread, so a later play key can restart FM.
     */
    private boolean mTurnOffByMediaButton;
    /**
     * Route saved when FM stops automatically (call or transient focus loss) so that onFmTurnedOn
     * can restore it when the headset is still plugged. turnFmOff and a binder turnFmOn reset it
     * to invalid.
     */
    private int mAudioPathBeforeAutoStop = Utils.AUDIO_PATH_INVALID;
    /**
     * Guards registering and unregistering the media-button receiver, so two threads cannot
     * register it twice or unregister it after it was nulled.
     */
    private Object mMediaRegiesterSyncer = new Object();

    /**
     * A stop that arrived while STARTING. onFmTurnedOn applies it once the start completes, using
     * mOffPendingFromUser as the fromUser flag.
     */
    private boolean mOffPending = false;
    private boolean mOffPendingFromUser = false;
    /**
     * Set by the kill broadcast. When the resulting stop completes, onFmTurnedOff exits the
     * process. onUnbind also skips destroying the manager while it is set.
     */
    private volatile boolean mProcessKill = false;
    /**
     * Built on API 26+ in requestAudioFocus; the same object must be passed to
     * abandonAudioFocusRequest.
     */
    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Binder of the client that registered most recently through LocalBinder. Only this one is
     * linked to death at a time.
     */
    private IBinder mCurrClientToken;
    /**
     * When the linked client process dies, the link and the token are dropped. Its callback is not
     * unregistered here.
     */
    private IBinder.DeathRecipient mClientDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.i(TAG, "binderDied");
            if (mCurrClientToken != null) {
                mCurrClientToken.unlinkToDeath(mClientDeathRecipient, 0);
                mCurrClientToken = null;
            }
        }
    };

    private MiuiFmServiceCallbackManager mClientCallbackManager;
    /**
     * Built in a field initializer, so the handler uses the looper of the thread that constructs
     * the service. Returning false lets Handler.handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICE_READY:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyServiceReady();
                    }
                    break;
                case MSG_FM_TURNED_ON:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmTurnedOn();
                    }
                    break;
                case MSG_FM_TURNED_OFF:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmTurnedOff();
                    }
                    break;
                case MSG_SERVICE_ERROR:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmServiceError(msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_FM_TUNE_COMPLETE:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmTuneCompleted(msg.arg1);
                    }
                    break;
                case MSG_FM_SEEK_COMPLETE:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmSeekCompleted(msg.arg1);
                    }
                    break;
                case MSG_FM_AUDIO_PATH_CHANGED:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmAudioPathChanged(msg.arg1);
                    }
                    break;

                case MSG_FM_RDS_CHANGED:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmRdsChanged((String)msg.obj);
                    }
                    break;
                case MSG_FM_SCAN_START:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmScanStarted();
                    }
                    break;
                case MSG_FM_STATION_SCANED:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmStationScanned(msg.arg1);
                    }
                    break;
                case MSG_FM_SCAN_COMPLETE:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmScanCompleted(msg.arg1);
                    }
                    break;
                case MSG_FM_RECORD_STARTED:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmRecordStarted((String)msg.obj);
                    }
                    break;
                case MSG_FM_RECORD_ERROR:
                    if (mClientCallbackManager != null) {
                        mClientCallbackManager.notifyFmRecordError(msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_FM_RECORD_STOPED:
                    if (mClientCallbackManager != null) {
                        // Recorder paths are never null because the listener substitutes "". The
                        // record notification is shown before clients hear about the stop.
                        String path = (String)msg.obj;
                        if (mFmRecordManager != null) {
                            mFmRecordManager.showRecordNotification(mNotificationManager, path);
                        }
                        mClientCallbackManager.notifyFmRecordStopped(path);
                    }
                    break;
                case MSG_FM_SLEEP_MODE_CHANGED:
                    if (mClientCallbackManager != null) {
                        // The sleep flag is derived from the deadline rather than carried in the
                        // message, so after cancelDelayedStop sets the deadline to 0, clients
                        // receive false.
                        boolean inSleepMode = mSleepAtPhoneTime > 0;
                        mClientCallbackManager.notifyFmSleepModeChange(inSleepMode);
                    }
                    break;
                case MSG_HEADSET_STATE_CHANGED:
                    if (mClientCallbackManager != null) {
                        // arg1 is 1 when a headset is plugged or an internal antenna exists; see
                        // the sender in HeadsetListener.
                        boolean headsetPlugged = (msg.arg1 == 1);
                        mClientCallbackManager.notifyHeadsetStateChanged(headsetPlugged);
                    }
                    break;
                case MSG_HANDLE_AUDIO_FOCUS_CHANGE:
                    handleAudioFocusChange();
                    break;
            }
            return false;
        }
    });

    /**
     * unlinkToDeath throws if the recipient was never linked, so failures are logged. The token is
     * not nulled here; registerFmStateListener in LocalBinder overwrites it right after.
     */
    private void unlinkCurrToken() {
        if (mCurrClientToken != null && mCurrClientToken.isBinderAlive()) {
            try {
                mCurrClientToken.unlinkToDeath(mClientDeathRecipient, 0);
            } catch (Exception e) {
                Log.e(TAG, "unlinkCurrToken", e);
            }
        }
    }

    /**
     * Holds the headset and antenna state that turnFmOn, seekFm, onFmTurnedOn and getAudioPath
     * read. It also handles noisy, volume and ringer broadcasts.
     */
    private class HeadsetListener extends BroadcastReceiver {
        boolean mIsHeadsetPlugged;
        /**
         * Read once per listener from a system property. A missing property or a reflection
         * failure yields "false", which parses to false.
         */
        boolean mIsInternalAntennaAvailable = Boolean.parseBoolean(getSystemProperty("persist.internalAntenna.enable",
                "false"));

        public HeadsetListener(boolean headsetPlugged) {
            mIsHeadsetPlugged = headsetPlugged;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "HeadsetListener onReceive, action:" + action);

            // Only the plug action falls through to the comparison below; every other handled
            // action returns early without touching the plug state.
            boolean headsetPlugged = mIsHeadsetPlugged;
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing state extra defaults to 0 and counts as unplugged. The antenna status
                // is sent to the manager on every plug broadcast, even when the state has not
                // changed.
                int state = intent.getIntExtra("state", 0);
                headsetPlugged = (state == 1);
                if (mFmManager != null) {
                   mFmManager.setInternalAntennaStatusByHeadset(headsetPlugged);

                }
         } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    if(isFmOn()) {
                        Log.i(TAG, "FM is becoming noisy");
                        if(mFmManager!=null){
                            mFmManager.mute();
                        }
                    }
                    return;
        }   else if("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                if(!isFmOn()){
                    Log.i(TAG, "FM is Turned off ,not applying the changed volume");
                    return;
                }
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if(streamType == AudioManager.STREAM_MUSIC){
                    int volumeValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                    if (mFmManager != null) {
                        mFmManager.setFMVolumeIndex(volumeValue);
                    }
                    Log.i(TAG, "onReceive VOLUME_CHANGED_ACTION volumeIndex="+volumeValue);
                }
                Log.i(TAG, "onReceive VOLUME_CHANGED_ACTION streamType="+streamType);
                return;
           } else if(AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)){
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if(audioManager!=null && mFmManager!=null){
                    mFmManager.setFMVolumeIndex(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return;
        }

            Log.i(TAG, "HeadsetListener headsetPlugged :" + headsetPlugged + " " + mIsHeadsetPlugged + " ,mIsInternalAntennaAvailable = " + mIsInternalAntennaAvailable);

            // Acts only on a real change. Unplugged without an internal antenna: a user-type stop,
            // which also drops focus. Unplugged with an antenna: route to the speaker. Plugged:
            // route to the headset. The speaker and headset routes are set only while FM is on.
            if (headsetPlugged != mIsHeadsetPlugged) {
                mIsHeadsetPlugged = headsetPlugged;

                if (!headsetPlugged) {
                    if (!mIsInternalAntennaAvailable) {
                        if (isFmStartingOrOn()) {
                            turnFmOffSurely(true);
                        }
                    } else if(mIsInternalAntennaAvailable) {
                        if (isFmOn())
                        setAudioPath(Utils.AUDIO_PATH_SPEAKER);
                    }
                } else {
                    if (isFmOn()) {
                        setAudioPath(Utils.AUDIO_PATH_HEADSET);
                    }
                }
                Message msg = mHandler.obtainMessage(MSG_HEADSET_STATE_CHANGED);
                // Reports connected whenever an internal antenna exists, so on such devices
                // clients see 1 even after an unplug.
                msg.arg1 = (mIsHeadsetPlugged || mIsInternalAntennaAvailable) ? 1 : 0;
                mHandler.sendMessage(msg);
            }
        }
    }
    private HeadsetListener mHeadsetListener;

    /**
     * Receives the app's own media-button action. Only ACTION_UP events act, so each press is
     * handled once.
     */
    private class MediaButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local copy, because onFmServiceDestroyed can null the field while this runs.
            IFmServiceManager fmManager = mFmManager;
            if (fmManager == null) {
                return;
            }
            KeyEvent event = intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            int action = event.getAction();
            if (action != KeyEvent.ACTION_UP) {
                return;
            }

            int keyCode = event.getKeyCode();
            Log.i(TAG, "MediaButtonListener onReceive, keyCode:" + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (isFmOn()) {
                        seekFm(true);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (isFmOn()) {
                        seekFm(false);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (!isFmOn()) {
                        turnFmOn();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (isFmOn()) {
                        // Pause stops with fromMediaButton true, which keeps isClientActive true
                        // and skips teardown, so a later play key can restart FM.
                        turnFmOff(true, true);
                    }
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (isFmOn()) {
                        turnFmOff(true, true);
                    } else {
                        turnFmOn();
                    }
                    break;
            }
        }
    };
    private MediaButtonListener mMediaButtonListener;

    /**
     * The sleep timer's action. It clears the deadline, then does a user stop; that stop also
     * calls cancelDelayedStop(false), which releases the wake lock.
     */
    private Runnable mDelayStopRunnable = new Runnable() {
        @Override
        public void run() {
            mSleepAtPhoneTime = 0;
            turnFmOff();
        }
    };
    /**
     * elapsedRealtime at which the sleep timer fires; 0 means no timer is set.
     */
    private long mSleepAtPhoneTime;

    private FmRecordManager mFmRecordManager;
    /**
     * Runs on whatever thread the recorder reports from and only posts messages. Null paths become
     * "" so that the handler's String casts never see null.
     */
    private FmRecorder.FmRecorderListener mFmRecorderListener = new FmRecorder.FmRecorderListener() {
        @Override
        public void onRecordStarted(String filePath) {
            Message msg = mHandler.obtainMessage(MSG_FM_RECORD_STARTED);
            msg.obj = filePath != null ? filePath : "";
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRecordError(int errType, int what) {
            Message msg = mHandler.obtainMessage(MSG_FM_RECORD_ERROR);
            msg.arg1 = errType;
            msg.arg2 = what;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRecordStopped(String filePath) {
            Message msg = mHandler.obtainMessage(MSG_FM_RECORD_STOPED);
            msg.obj = filePath != null ? filePath : "";
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Set by seekFm and cleared on seek completion, scan completion and turn-on. While it is set,
     * seekFm and tuneFm answer with a seeking error instead of acting.
     */
    private boolean mIsSeeking;

    /**
     * On the kill action with FM on, stops FM and leaves the exit to onFmTurnedOff. With FM off it
     * exits at once. It does nothing while no manager exists.
     */
    private class ProcessKillListener extends BroadcastReceiver {
        ProcessKillListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive ProcessKill");
            String action = intent.getAction();

            if (mFmManager == null) {
                Log.i(TAG, "onReceive mFmManager == null");
                return;
            }

            if (action.equals("miui.intent.action.TURN_OFF")) {
                mProcessKill = true;

                if (isFmOn()) {
                    Log.i(TAG, "onReceive turnFmOff, fmIsOn and turnFmOff");
                    turnFmOffSurely(true);
                } else {
                    Log.v(TAG, "onReceive turnFmOff, fmIsOff and exit");
                    mProcessKill = false;
                    System.exit(1);
                }
            }
        }
    };
    private ProcessKillListener mProcessKillListener;

    /**
     * mAudioState holds the last focus value, either delivered by the system or the result stored
     * by requestAudioFocus. AUDIOFOCUS_REQUEST_GRANTED and AUDIOFOCUS_GAIN are both 1, so a
     * granted request reads as gained.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        int mAudioState = AudioManager.AUDIOFOCUS_NONE;
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "onAudioFocusChange, focusChange:" + focusChange);
            mAudioState = focusChange;
            // Handled immediately on the callback thread rather than by posting
            // MSG_HANDLE_AUDIO_FOCUS_CHANGE.
            handleAudioFocusChange();
        }
    }

    /**
     * Non-null only while registered. It always points at mStablePhoneStateListener, so listen and
     * unlisten receive the same object.
     */
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * When the call ends, FM restarts only if it is off and focus is still held. Ringing or
     * off-hook stops FM as a non-user stop, so focus and this listener stay in place for the
     * restart. turnFmOff overwrites the saved route when FM is ON; the value saved here survives
     * only when the stop is queued during STARTING.
     */
    private final PhoneStateListener mStablePhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(TAG, "onCallStateChanged, state:" + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!isFmOn()) {
                        if (isAudioFocusGained()) {
                            turnFmOn();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isFmStartingOrOn()) {
                        if (isScanning()) {
                            abortScanStations();
                        }
                        mAudioPathBeforeAutoStop = getAudioPath();
                        if (mFmManager != null) {
                            mFmManager.setMediaSessionActive(false);
                        }
                        turnFmOffSurely(false);
                    }
                    break;
            }
        }
    };

    /**
     * Read in onCreate. When false, the call listener, call-state checks and the phone-state
     * permission check in turnFmOn are all skipped.
     */
    private boolean isVoiceCapable = true;

    private LocalBinder mLocalBinder;

    private NotificationManager mNotificationManager;

    /**
     * The permission arrays are static but filled here, so turnFmOn and startRecord depend on
     * onCreate having run. The channel must exist before showFmNotification builds with
     * CHANNEL_ID. The wake lock is not reference counted, so one release undoes any number of
     * acquires. The headset listener must exist before turnFmOn, seekFm or onFmTurnedOn read its
     * fields. The service ends by going foreground at the current frequency.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mLocalBinder = new LocalBinder();
        PERMISSIONS_READ_PHONE_STATE = new String[] { Manifest.permission.READ_PHONE_STATE };
        PERMISSIONS_READ_WRITE_RECORD = new String[] { Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO };
        PERMISSION_NOTIFICATION = new String[] { Manifest.permission.POST_NOTIFICATIONS };
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        String channelName = getString(R.string.app_name);
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        mNotificationManager.createNotificationChannel(channel);
        mFmRecordManager = new FmRecordManager(this, mFmRecorderListener);
        mClientCallbackManager = new MiuiFmServiceCallbackManager();
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);
        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        isVoiceCapable = mTelephonyManager.isVoiceCapable();
        registerHeadsetListener();
        registerProcessKillListener();
        sIsInstantiated = true;
        showFmNotification(mCurrFreq, false);
    }

    /**
     * Goes foreground again on every start command. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        showFmNotification(mCurrFreq, false);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mLocalBinder;
    }

    /**
     * Tears down the manager only with no active client, FM off, no start in flight and no pending
     * kill. Returning true asks the system to call onRebind for later bindings. stopSelf happens
     * later, in onFmServiceDestroyed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind clientactive:" + isClientActive() + " isFmOn:" + isFmOn() + " state:" + mFmState
                + " mProcessKill:" + mProcessKill);
        if (!isClientActive() && !isFmOn() && mFmState != STATE_STARTING && !mProcessKill) {
            destroyFmService();
        }
        return true;
    }

    /**
     * Treated as a user stop, which also drops focus, the call listener and the sleep timer.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved");
        turnFmOff();
    }

    /**
     * Receivers, listeners and focus are released, and queued messages are dropped, before the
     * callback manager is killed and the FM manager destroyed, so no queued notification runs
     * against a killed callback manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        unlinkCurrToken();
        unregisterHeadsetListener();
        unregisterFmPhoneStateListener();
        unregisterFmMediaButtonListener();
        unregisterProcessKillListener();
        abandonAudioFocus();
        sIsInstantiated = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mClientCallbackManager != null) {
            mClientCallbackManager.kill();
        }
        if (mFmManager != null) {
            mFmManager.destroy();
        }
    }

    public static boolean isInstantiated() {
        return sIsInstantiated;
    }

    /**
     * Clips the frequency into range and proceeds only from UNINITIATED; a call during DESTROYING
     * is dropped. The manager gets this object in both callback roles and reports back later
     * through onFmServiceReady.
     */
    public synchronized void initFmService(int freq) {
        freq = clipFrequency(freq);
        Log.i(TAG, "initFmService, freq:" + freq + ", mFmState:" + mFmState);
        if (mFmState == STATE_DESTROYING) {
            Log.w(TAG, "Destroying, pending init!");
            return;
        }
        if (mFmState != STATE_UNINITIATED) {
            Log.w(TAG, "state is not uninitiated, return");
            return;
        }
        mCurrFreq = freq;
        mFmState = STATE_INITING;
        mFmManager = FmServiceManager.getFmServiceManager(this);
        mFmManager.initFmServiceManager(this, this);
    }

    /**
     * Skipped during INITING; onFmServiceReady checks for clients again and calls back here.
     * Completion arrives in onFmServiceDestroyed, which nulls the manager.
     */
    private synchronized void destroyFmService() {
        Log.v(TAG, "destroyFmService");
        if (mFmManager == null) {
            Log.w(TAG, "mFmManager is already null");
            return;
        }

        if (mFmState == STATE_INITING) {
            Log.w(TAG, "state is initing!");
            return;
        }

        if (mFmState == STATE_DESTROYING) {
            Log.w(TAG, "state is destorying");
            return;
        }

        mFmState = STATE_DESTROYING;

        mFmManager.destroy();
    }

    private boolean checkProcessForeground() {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (!appProcess.processName.equals(getPackageName())) {
                    continue;
                }
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the frequency parameters first. If the manager is already ready, it replays
     * onFmServiceReady to this callback, because the MSG_SERVICE_READY broadcast went out before
     * this client registered. RemoteExceptions are logged.
     */
    public void registerFmStateListener(IFmLocalServiceCallback callback) {
        if (mClientCallbackManager != null) {
            mClientCallbackManager.registerCallback(callback);
        }
        if (callback != null) {
            try {
                callback.onFmParams(Utils.getFrameworkMinFrequency(), Utils.getFrameworkMaxFrequency(),
                        Utils.FRAMEWORK_BASE_FREQUENCY, Utils.FRAMEWORK_STREAM_FM);
            } catch (RemoteException e) {
                Log.e(TAG, "registerFmStateListener", e);
            }
        }

        if (mFmManager != null && mFmManager.isFmServiceReady()) {
            Log.i(TAG, "registerFmStateListener isFmServiceReady true");
            try {
                callback.onFmServiceReady();
            } catch (RemoteException e) {
                Log.e(TAG, "registerFmStateListener", e);
            }
        }
    }

    public void unregisterFmStateListener(IFmLocalServiceCallback callback) {
        if (mClientCallbackManager != null) {
            mClientCallbackManager.unregisterCallback(callback);
        }
    }

    /**
     * State comes from the hardware's on flag. With no clients the manager is torn down. Otherwise
     * clients are notified, and FM restarts when focus is still held and the last stop was
     * automatic. For example, a re-init after a call-driven stop has mTurnOffByUser false and
     * turns FM back on.
     */
    @Override
    public synchronized void onFmServiceReady() {
        Log.v(TAG, "onFmServiceReady");
        mFmState = isFmOn() ? STATE_ON : STATE_OFF;
        if (!isClientActive()) {
            destroyFmService();
        } else {
            mHandler.sendEmptyMessage(MSG_SERVICE_READY);
            if (isAudioFocusGained() && !mTurnOffByUser && mFmState == STATE_OFF) {
                turnFmOn();
            }
        }
    }

    /**
     * With an active client the manager is re-created at mCurrFreq; otherwise the service stops
     * itself.
     */
    @Override
    public synchronized void onFmServiceDestroyed() {
        Log.i(TAG, "onFmServiceDestroyed");
        mFmManager = null;
        mFmState = STATE_UNINITIATED;
        if (isClientActive()) {
            initFmService(mCurrFreq);
        } else {
            stopSelf();
        }
    }

    /**
     * Picks the route. Headset plugged uses the saved route, or the headset when none was saved.
     * No headset but an antenna forces the speaker. Neither gives invalid, which turns FM straight
     * off as a user stop. A call in progress stops it as non-user. Media-button and call listeners
     * are registered only after a successful start, and a queued stop is applied last, after
     * clients hear that FM is on.
     */
    @Override
    public void onFmTurnedOn() {
        int audioPath = mAudioPathBeforeAutoStop;
        mAudioPathBeforeAutoStop = Utils.AUDIO_PATH_INVALID;
        if (mHeadsetListener.mIsHeadsetPlugged) {
            if (audioPath == Utils.AUDIO_PATH_INVALID) {
                audioPath = Utils.AUDIO_PATH_HEADSET;
            }
        } else if (mHeadsetListener.mIsInternalAntennaAvailable) {
            audioPath = Utils.AUDIO_PATH_SPEAKER;
        } else {
            audioPath = Utils.AUDIO_PATH_INVALID;
        }
        Log.i(TAG, "onFmTurnedOn, audioPath=" + audioPath);
        mFmState = STATE_ON;
        mIsSeeking = false;
        if (audioPath == Utils.AUDIO_PATH_INVALID) {
            turnFmOff(true, false);
            return;
        }
        setAudioPath(audioPath);
        if (isInCallState()) {
            turnFmOff(false, false);
            return;
        }
        registerFmMediaButtonListener();
        registerFmPhoneStateListener();
        // Reads the hardware frequency, which may differ from the one requested.
        mCurrFreq = getCurrentFrequency();
        showFmNotification(mCurrFreq, true);
        mHandler.sendEmptyMessage(MSG_FM_TURNED_ON);
        if (mOffPending) {
            Log.i(TAG, "onFmTurnedOn, mOffPending, mOffPendingFromUser:" + mOffPendingFromUser);
            turnFmOff(mOffPendingFromUser, false);
            mOffPending = false;
            mOffPendingFromUser = false;
        }
    }

    /**
     * Records the stop time for CheckThread and leaves foreground. Then exactly one branch runs: a
     * pending kill exits the process, an active client is notified, or a user stop with no clients
     * tears the manager down. A user stop that did not come from a media button also starts the
     * idle check.
     */
    @Override
    public void onFmTurnedOff() {
        mFmState = STATE_OFF;
        mTurnOffAtPhoneTime = SystemClock.elapsedRealtime();
        cancelFmNotification();
        if (mProcessKill) {
            mProcessKill = false;
            Log.v(TAG, "onFmTurnedOff destroyFmService processkill");
            System.exit(1);
        } else if (isClientActive()) {
            mHandler.sendEmptyMessage(MSG_FM_TURNED_OFF);
            Log.v(TAG, "onFmTurnedOff isClientActive");
        } else if (mTurnOffByUser && !mTurnOffByMediaButton) {
            destroyFmService();
            Log.v(TAG, "onFmTurnedOff destroyFmService");
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mTurnOffByUser && !mTurnOffByMediaButton) {
            new CheckThread().start();
        }
    }

    /**
     * Polls every 500 ms by waiting on a private object. It returns silently if FM comes back on.
     * Otherwise, once more than 60000 ms have passed since the stop (about 60.5 s for a stop at
     * time 0), it asks clients to clean up. An interrupt is logged and polling continues.
     */
    class CheckThread extends Thread {
        @Override
        public void run() {
            final Object o = new Object();
            while (true) {
                synchronized (o) {
                    try {
                        o.wait(MILLIS_FOREGROUND_CHECK_DELAY);
                    } catch (InterruptedException e) {
                        Log.i(TAG, "check foreground progress", e);
                    }
                }
                if (isFmOn()) {
                    return;
                }
                if (SystemClock.elapsedRealtime() - mTurnOffAtPhoneTime > MILLIS_DESTROY_WHEN_IDLE) {
                    break;
                }
            }
            if (mClientCallbackManager != null) {
                mClientCallbackManager.notifyServiceClean();
            }
        }
    }

    /**
     * elapsedRealtime of the last onFmTurnedOff; CheckThread measures idleness from it.
     */
    private long mTurnOffAtPhoneTime;

    /**
     * A STARTING state error or a stop failure with what 0 leaves FM off, so the state is forced
     * to OFF and the next turnFmOn passes its OFF check. The error reaches clients only if one is
     * active; otherwise the manager is torn down.
     */
    @Override
    public void onFmServiceError(int errType, int what) {
        Log.i(TAG, "onFmServiceError errCode:" + errType + ", what:" + what);
        if ((errType == Utils.ERROR_STATE && what == Utils.ERROR_STATE_WHAT_STARTING)
                || (errType == Utils.ERROR_STOP_FAILED && what == 0)) {
            mFmState = STATE_OFF;
        }
        if (isClientActive()) {
            Message msg = mHandler.obtainMessage(MSG_SERVICE_ERROR);
            msg.arg1 = errType;
            msg.arg2 = what;
            mHandler.sendMessage(msg);
        } else {
            destroyFmService();
        }
    }

    /**
     * Invalid frequencies are dropped without telling clients. Tuning refreshes the notification
     * without a ticker.
     */
    @Override
    public void onFmTuneCompleted(int freq) {
        Log.i(TAG, "onFmTuneCompleted freq:" + freq);
        if (Utils.isValidFrequency(freq)) {
            mCurrFreq = freq;
            showFmNotification(freq, false);
            Message msg = mHandler.obtainMessage(MSG_FM_TUNE_COMPLETE);
            msg.arg1 = freq;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Seeking shows a ticker. The seek flag is cleared even for an invalid result, so a failed
     * seek does not block further seeks and tunes.
     */
    @Override
    public void onFmSeekCompleted(int freq) {
        Log.i(TAG, "onFmSeekCompleted freq:" + freq);
        if (Utils.isValidFrequency(freq)) {
            mCurrFreq = freq;
            showFmNotification(freq, true);
            Message msg = mHandler.obtainMessage(MSG_FM_SEEK_COMPLETE);
            msg.arg1 = freq;
            mHandler.sendMessage(msg);
        }
        mIsSeeking = false;
    }

    @Override
    public void onFmAudioPathChanged(int audioPath) {
        Log.i(TAG, "onFmAudioPathChanged audiopath:" + audioPath);
        Message msg = mHandler.obtainMessage(MSG_FM_AUDIO_PATH_CHANGED);
        msg.arg1 = audioPath;
        mHandler.sendMessage(msg);
    }

    /**
     * Null RDS text becomes "" before the handler casts it to String.
     */
    @Override
    public void onFmRdsChanged(String rds) {
        Log.i(TAG, "onFmRdsChanged rds:" + rds);
        Message msg = mHandler.obtainMessage(MSG_FM_RDS_CHANGED);
        msg.obj = rds != null ? rds : "";
        mHandler.sendMessage(msg);
    }

    @Override
    public void onScanStart() {
        Log.i(TAG, "onScanStart");
        mHandler.sendEmptyMessage(MSG_FM_SCAN_START);
    }

    @Override
    public void onStationScaned(int freq) {
        Log.i(TAG, "onStationScaned, freq:" + freq);
        Message msg = mHandler.obtainMessage(MSG_FM_STATION_SCANED);
        msg.arg1 = freq;
        mHandler.sendMessage(msg);
    }

    /**
     * Scan completion also clears the seek flag, and a scan does not set it.
     */
    @Override
    public void onScanComplete(int count) {
        Log.i(TAG, "onScanComplete, count:" + count);
        Message msg = mHandler.obtainMessage(MSG_FM_SCAN_COMPLETE);
        msg.arg1 = count;
        mHandler.sendMessage(msg);
        mIsSeeking = false;
    }

    /**
     * A telephony call or VoIP audio mode both count as in-call; onFmTurnedOn uses this to stop FM
     * right after it starts.
     */
    private boolean isInCallState() {
        boolean isInCall = isInCall();
        boolean isVoipCall = isVoipCall();
        Log.i(TAG, "checkSysState, isInCall:" + isInCall + ", isVoipCall:" + isVoipCall);
        return isInCall || isVoipCall;
    }

    public boolean isFmServiceReady() {
        IFmServiceManager fmManager = mFmManager;
        return fmManager != null && fmManager.isFmServiceReady();
    }

    /**
     * Synchronized on the service, so it waits for any state-changing synchronized method. It
     * reports the manager's own on flag, not mFmState.
     */
    public boolean isFmOn() {
        synchronized (this) {
            IFmServiceManager fmManager = mFmManager;
            return fmManager != null && fmManager.isFmOn();
        }
    }

    /**
     * Restarts at the last known frequency.
     */
    public void turnFmOn() {
        synchronized (this) {
            turnFmOn(mCurrFreq);
        }

    }

    /**
     * Checks run in this order: phone-state permission (voice-capable devices only), antenna,
     * telephony call, VoIP wait, audio focus, OFF state, antenna again. A failed check returns
     * without starting FM. The missing-permission path asks on the handler thread and retries with
     * the same clipped frequency once granted. The start result arrives in onFmTurnedOn.
     */
    public void turnFmOn(int freq) {
        freq = clipFrequency(freq);
        Log.i(TAG, "turnFmOn, freq:" + freq+", isVoiceCapable "+isVoiceCapable+", state "+mFmState);
        synchronized (this) {
            if (isVoiceCapable
                    && !Util.hasPermissions(this, PERMISSIONS_READ_PHONE_STATE)) {
                Log.w(TAG, "turnFmOn but permission denied, skip!");
                // Copy for the lambda, which can only capture effectively final locals.
                int clipFreq = freq;
                mHandler.post(() -> {
                    PermissionHelper.getPermission(this, PERMISSIONS_READ_PHONE_STATE, REQUEST_CODE_PERMISSIONS_READ_PHONE_STATE, getString(R.string.permission_phone_state_desc)).execute(
                            response -> {
                                if (response.isGranted() && response.getRequestCode() == REQUEST_CODE_PERMISSIONS_READ_PHONE_STATE) {
                                    turnFmOn(clipFreq);
                                }

                            });
                });
                return;
            }
            if (!mHeadsetListener.mIsHeadsetPlugged && !mHeadsetListener.mIsInternalAntennaAvailable) {
                showToast(getString(R.string.tip_plugin_headset));
                Log.w(TAG, "check first: turnFmOn but no wired headset plugin and no internal antenna!");
                return;
            }
            if (isInCall()) {
                showToast(getString(R.string.tip_in_call_state));
                Log.w(TAG, "turnFmOn but state error: inCall, skip!");
                return;
            }
            boolean isVoIPCall = isVoipCall();
            if (isVoIPCall) {
                // wait briefly for the voip call to finish.
                Log.i(TAG, "is in voip call, wait and check");
                // Re-reads the clock instead of sleeping and rechecks the mode whenever elapsed/10
                // exceeds the count. For example, at 10 ms the count becomes 1, at 20 ms it
                // becomes 2, and so on. This gives at most about ten rechecks before 110 ms pass,
                // and the service lock is held throughout.
                long start = System.currentTimeMillis();
                long slept = start;
                int count = 0;
                while(count<=10 && (slept-start<110)) {
                    if((slept-start)/10>count) {
                        count ++;
                        isVoIPCall = isVoipCall();
                        Log.i(TAG, String.format("voip state check %d : %b", count, isVoIPCall));
                        if(!isVoIPCall) {
                            break;
                        }
                    }
                    slept = System.currentTimeMillis();
                }
                if(isVoIPCall) {
                    showToast(getString(R.string.tip_in_call_state));
                    Log.w(TAG, "turnFmOn but state error: voipCall, skip!");
                    return;
                }
            }
            // Focus is requested only after the antenna and call checks pass; a failed request
            // returns without a toast.
            int afResult = requestAudioFocus();

            if (afResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.w(TAG, "request focus failed, skip!");
                return;
            }
            // A new start supersedes any stop queued during an earlier start.
            mOffPending = false;
            mOffPendingFromUser = false;
            Log.d(TAG,"turnFmOn, current state "+mFmState);
            // Any state but OFF, including STARTING, ON and INITING, returns an
            // ERROR_STATE/STARTING error to clients, replacing any error still queued. Focus taken
            // above is kept.
            if (mFmState != STATE_OFF) {
                mHandler.removeMessages(MSG_SERVICE_ERROR);
                mHandler.obtainMessage(MSG_SERVICE_ERROR, Utils.ERROR_STATE, Utils.ERROR_STATE_WHAT_STARTING).sendToTarget();
                return;
            }
            if (mFmManager != null) {
                Log.d(TAG,"check headset state, isHeadsetPlugged "+mHeadsetListener.mIsHeadsetPlugged
                        +",isInternalAntennaAvailable "+mHeadsetListener.mIsInternalAntennaAvailable);
                if (!mHeadsetListener.mIsHeadsetPlugged && !mHeadsetListener.mIsInternalAntennaAvailable) {
                    showToast(getString(R.string.tip_plugin_headset));
                    Log.w(TAG, "check second: turnFmOn but no wired headset plugin and no internal antenna!");
                    return;
                }
                // STARTING is set before the manager call, so stops arriving before onFmTurnedOn
                // are queued as mOffPending.
                mFmState = STATE_STARTING;
                mCurrFreq = freq;
                mFmManager.turnFmOn(freq);
            }
        }
    }

    /**
     * A plain user stop that did not come from a media button.
     */
    public void turnFmOff() {
        synchronized (this) {
            turnFmOff(true, false);
        }
    }

    /**
     * Records who stopped FM, which later drives isClientActive and the teardown choices in
     * onFmTurnedOff. The hardware is told to stop only in the ON state; in other states only the
     * bookkeeping and cleanup run. Non-user stops save the route. User stops also drop the call
     * listener, focus and the sleep timer. Recording is always stopped.
     */
    public void turnFmOff(boolean fromUser, boolean fromMediaButton) {
        Log.i(TAG, "turnFmOff, fromUser:" + fromUser + ", fromMediaButton:" + fromMediaButton);
        synchronized (this) {
            mTurnOffByUser = fromUser;
            mTurnOffByMediaButton = fromMediaButton;
            mAudioPathBeforeAutoStop = Utils.AUDIO_PATH_INVALID;
            if (mFmState == STATE_ON && mFmManager != null) {
                if (!fromUser) {
                    mAudioPathBeforeAutoStop = getAudioPath();
                }
                mFmManager.setMediaSessionActive(false);
                mFmState = STATE_STOPING;
                mFmManager.turnFmOff();
            }
            if (mAudioPathBeforeAutoStop != Utils.AUDIO_PATH_INVALID) {
                Log.i(TAG, "auto stop and keep audioPath: " + mAudioPathBeforeAutoStop);
            }
            if (fromUser) {
                unregisterFmPhoneStateListener();
                abandonAudioFocus();
                cancelDelayedStop(false);
            }
            stopRecord();
        }
    }

    /**
     * Acts only while ON. A missing antenna or a seek in progress is answered with an ERROR_STATE
     * message that replaces any queued error. The flag is set before the manager call so a second
     * request is refused.
     */
    public void seekFm(boolean next) {
        Log.i(TAG, "seekFm, forward:" + next);
        if (mFmState != STATE_ON) {
            return;
        }
        if (!mHeadsetListener.mIsHeadsetPlugged && !mHeadsetListener.mIsInternalAntennaAvailable) {
            mHandler.removeMessages(MSG_SERVICE_ERROR);
            mHandler.obtainMessage(MSG_SERVICE_ERROR, Utils.ERROR_STATE, Utils.ERROR_STATE_WHAT_PLUGHEADSET).sendToTarget();
            return;
        }
        if (mIsSeeking) {
            mHandler.removeMessages(MSG_SERVICE_ERROR);
            mHandler.obtainMessage(MSG_SERVICE_ERROR, Utils.ERROR_STATE, Utils.ERROR_STATE_WHAT_SEEKING).sendToTarget();
            return;
        }
        IFmServiceManager fmManager = mFmManager;
        if (fmManager != null) {
            mIsSeeking = true;
            fmManager.seekFm(next);
        }
    }

    /**
     * Clips first, so a frequency above Utils.getMaxFrequency() tunes to that maximum. If the
     * target equals the current frequency, no tune is issued and no tune-complete callback
     * follows.
     */
    public void tuneFm(int freq) {
        freq = clipFrequency(freq);
        Log.i(TAG, "tuneFm, freq:" + freq);
        if (mFmState != STATE_ON) {
            return;
        }
        if (mIsSeeking) {
            mHandler.removeMessages(MSG_SERVICE_ERROR);
            mHandler.obtainMessage(MSG_SERVICE_ERROR, Utils.ERROR_STATE, Utils.ERROR_STATE_WHAT_SEEKING).sendToTarget();
            return;
        }
        IFmServiceManager fmManager = mFmManager;
        if (fmManager != null && getCurrentFrequency() != freq) {
            fmManager.tuneFm(freq);
        }
    }

    /**
     * When the route already matches, clients still get a path-changed notification directly.
     * Without a manager nothing happens.
     */
    private void setAudioPath(int audioPath) {
        Log.i(TAG, "setAudioPathInner, audioPath:" + audioPath);
        IFmServiceManager fmManager = mFmManager;
        if (fmManager != null) {
            if (fmManager.getAudioPath() != audioPath) {
                fmManager.setAudioPath(audioPath);
            } else {
                onFmAudioPathChanged(audioPath);
            }
        }
    }

    /**
     * Without a manager the route is guessed from the headset alone, ignoring any internal
     * antenna.
     */
    public int getAudioPath() {
        int audioPath;
        IFmServiceManager fmManager = mFmManager;
        if (fmManager != null) {
            audioPath = fmManager.getAudioPath();
        } else {
            audioPath = mHeadsetListener.mIsHeadsetPlugged ? Utils.AUDIO_PATH_HEADSET : Utils.AUDIO_PATH_SPEAKER;
        }
        Log.i(TAG, "getAudioPath, audioPath:" + audioPath);
        return audioPath;
    }

    /**
     * Arms the timer only while FM is on: the deadline is now plus millis, so 1800000 gives a stop
     * 30 minutes ahead, and any earlier timer is replaced. The partial wake lock keeps the CPU
     * running, since postDelayed timing does not advance in deep sleep. Clients are notified
     * either way, with the flag read from the deadline.
     */
    public void setDelayedStop(long millis) {
        Log.i(TAG, "setDelayedStop, delayedMillis:" + millis);
        if (isFmOn()) {
            mSleepAtPhoneTime = SystemClock.elapsedRealtime() + millis;
            mHandler.removeCallbacks(mDelayStopRunnable);
            mHandler.postDelayed(mDelayStopRunnable, millis);
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
        mHandler.sendEmptyMessage(MSG_FM_SLEEP_MODE_CHANGED);
    }

    /**
     * Clients are notified only for the binder's call with true; the internal call from turnFmOff
     * passes false. The wake lock is released in both cases.
     */
    public void cancelDelayedStop(boolean fromUser) {
        Log.i(TAG, "cancelDelayedStop");
        mHandler.removeCallbacks(mDelayStopRunnable);
        mSleepAtPhoneTime = 0;
        if (fromUser) {
            mHandler.sendEmptyMessage(MSG_FM_SLEEP_MODE_CHANGED);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public boolean isInSleepMode() {
        return (mSleepAtPhoneTime > 0);
    }

    /**
     * Returns 0 while no manager exists.
     */
    public int getCurrentFrequency() {
        IFmServiceManager fmManager = mFmManager;

        return fmManager != null ? fmManager.getCurrentFrequency() : 0;
    }

    /**
     * Filled in onCreate; each request below checks that the response carries its own request code
     * before acting.
     */
    private static String[] PERMISSIONS_READ_PHONE_STATE;
    private static String[] PERMISSION_NOTIFICATION;
    private static String[] PERMISSIONS_READ_WRITE_RECORD;
    public static final int REQUEST_CODE_PERMISSIONS_READ_WRITE_RECORD = 0x102;
    public static final int REQUEST_CODE_PERMISSIONS_READ_PHONE_STATE = 0x101;
    public static final int REQUEST_CODE_PERMISSIONS_NOTIFICATION = 0x104;
    public static final int REQUEST_CODE_PERMISSIONS_SAF_RECORD = 0x103;

    /**
     * Two gates: the runtime record and audio permissions, then the storage-access grant. Each
     * request is posted to the handler, and a grant restarts startRecord from the top so both
     * gates are checked again. A denied runtime request does nothing further; a denied storage
     * grant shows a toast.
     */
    public void startRecord() {
        Log.i(TAG, "startRecord");
        if(!Util.hasPermissions(this, PERMISSIONS_READ_WRITE_RECORD)) {
            Log.i(TAG, "request record permission");
            mHandler.post(() -> {
                PermissionHelper.getPermission(this, PERMISSIONS_READ_WRITE_RECORD, REQUEST_CODE_PERMISSIONS_READ_WRITE_RECORD , "").execute(
                        response -> {
                            if (response.isGranted() && response.getRequestCode() == REQUEST_CODE_PERMISSIONS_READ_WRITE_RECORD) {
                                startRecord();
                            }

                        });
            });
            return;
        }
        if(!Util.hasRecordingPermission(this)) {
            Log.i(TAG,"request record saf permission");
            mHandler.post(()-> {
                PermissionHelper.getRecordingPermission(this, REQUEST_CODE_PERMISSIONS_SAF_RECORD).executeSaf(
                        r -> {
                            if (r.isGranted() && r.getRequestCode() == REQUEST_CODE_PERMISSIONS_SAF_RECORD) {
                                startRecord();
                            }
                            else {
                                toastForPermissionDenied();
                            }
                        });
            });
            return;
        }
        runRecord();
    }


    /**
     * Shows the toast directly on the main looper and otherwise posts it to mHandler.
     */
    private void showToast(String text) {
        if(Looper.getMainLooper() == Looper.myLooper()) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
        else {
            mHandler.post(()->{
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            });
        }
    }

    private void toastForPermissionDenied() {
        Toast.makeText(getApplicationContext(), getString(R.string.toast_saf_permission_denied), Toast.LENGTH_LONG).show();
    }
    /**
     * Starts only while FM is on and not already recording, using the hardware frequency. The
     * recorder is re-created if the field is null.
     */
    private void runRecord() {
        System.out.println("runRecord()");
        if(isFmOn() && !isRecording()) {
            if (mFmRecordManager == null) {
                mFmRecordManager = new FmRecordManager(this, mFmRecorderListener);
            }
            mFmRecordManager.startRecord(getCurrentFrequency());

        }
    }

    /**
     * Called by every turnFmOff, so any FM stop ends the recording.
     */
    public void stopRecord() {
        Log.i(TAG, "stopRecord");
        if(mFmRecordManager != null) {
            mFmRecordManager.stopRecord();
        }
    }

    public long getRecordingTimeInMillis() {
        return mFmRecordManager != null ? mFmRecordManager.getRecordTime() : 0;
    }

    public boolean isRecording() {
        return mFmRecordManager != null && mFmRecordManager.isRecording();
    }

    public boolean isScanning() {
        IFmServiceManager fmManager = mFmManager;
        return fmManager != null && fmManager.isScanning();
    }

    public void scanStations() {
        Log.i(TAG, "scanStations");
        IFmServiceManager fmManager = mFmManager;
        if (fmManager != null) {
            fmManager.scanStations();
        }
    }

    public void abortScanStations() {
        Log.i(TAG, "abortScanStations");
        IFmServiceManager fmManager = mFmManager;
        if (fmManager != null) {
            fmManager.abortScanStation();
        }
    }

    /**
     * True with any registered callback, after a media-button stop, or after any non-user stop.
     * For example, with no callbacks and a call-driven stop, it stays true, so the service
     * survives to restart FM when the call ends.
     */
    private boolean isClientActive() {
        return (mClientCallbackManager != null && mClientCallbackManager.getCallbackCount() != 0)
                || mTurnOffByMediaButton || !mTurnOffByUser;
    }

    /**
     * Chooses between two activity classes depending on the international-build flag, which
     * defaults to false. Each call replaces the same foreground notification. Any exception,
     * including one from startForeground, is logged and the service carries on without the
     * notification.
     */
    private void showFmNotification(int freq, boolean showTicker) {
        Log.i(TAG, "showFmNotification, freq:" + freq + ", tick:" + showTicker + " "
                + mNotificationManager.areNotificationsEnabled());
        try {
            Intent intent = new Intent();
            if (isInternational(false)) {
                intent.setClassName("com.miui.fm", "com.miui.fmradio.FmRadioActivity");
                Log.i(TAG, "intent FmRadioActivity-------");
            } else {
                intent.setClassName("com.miui.fm", "com.miui.fmradio.FmActivity");
                Log.i(TAG, "intent FmActivity-------");
            }
            intent.putExtra("popup_type", "fmradio");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0, intent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder =
                    new Notification.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.fm_statusbar_icon).setWhen(0)
                            .setOngoing(true).setContentText(getString(R.string.app_name))
                            .setContentIntent(contentIntent);
            // The formatted frequency is trimmed and placed in a string resource, then used as the
            // title and, when requested, in the ticker.
            String frequency = getString(R.string.frequency_mhz_fomart, Utils
                    .formatFrequency(freq).trim());
            builder.setContentTitle(frequency);
            if (showTicker) {
                builder.setTicker(getString(R.string.app_name) + " (" + frequency + ")");
            }
            Notification notification = builder.build();
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.w(TAG, "showFmNotificationError", e);
        }
    }

    private void cancelFmNotification() {
        Log.i(TAG, "cancelFmNotification");
        stopForeground(true);
    }

    /**
     * Registers at most once while the field is non-null, as a non-exported receiver for the app's
     * own media-button action.
     */
    private void registerFmMediaButtonListener() {
        synchronized (mMediaRegiesterSyncer) {
            if (mMediaButtonListener == null) {
                Log.i(TAG, "registerFmMediaButtonListener");
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.miui.fmradio.action.MEDIA_BUTTON");
                mMediaButtonListener = new MediaButtonListener();
                registerReceiver(mMediaButtonListener, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, hence the null check before
     * it and the null after it.
     */
    private void unregisterFmMediaButtonListener() {
        synchronized (mMediaRegiesterSyncer) {
            Log.i(TAG, "try unregisterFmMediaButtonListener");
            if (mMediaButtonListener != null) {
                unregisterReceiver(mMediaButtonListener);
                mMediaButtonListener = null;
            }
        }
    }

    /**
     * Registered once from onCreate for the kill action, not exported, and unregistered in
     * onDestroy.
     */
    private void registerProcessKillListener() {
        if (mProcessKillListener == null) {
            mProcessKillListener = new ProcessKillListener();
            IntentFilter filter = new IntentFilter();
            filter.addAction("miui.intent.action.TURN_OFF");
            registerReceiver(mProcessKillListener, filter, Context.RECEIVER_NOT_EXPORTED);
            Log.i(TAG, "registerProcessKillListener");
        }
    }

    private void unregisterProcessKillListener() {
        if (mProcessKillListener != null) {
            Log.i(TAG, "unregisterProcessKillListener");
            unregisterReceiver(mProcessKillListener);
            mProcessKillListener = null;
        }
    }

    /**
     * The initial plug state comes from current outputs: any wired headphones or wired headset
     * count as plugged. The listener and its filter are created only once.
     */
    private void registerHeadsetListener() {
        boolean headsetPlugged = false;
        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                headsetPlugged = true;
                break;
            }
        }
        if (mHeadsetListener == null) {
            mHeadsetListener = new HeadsetListener(headsetPlugged);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(mHeadsetListener, filter, Context.RECEIVER_NOT_EXPORTED);
            Log.i(TAG, "registerHeadsetListener, isHeadset plugin:" + headsetPlugged);
        }
    }

    private void unregisterHeadsetListener() {
        if (mHeadsetListener != null) {
            Log.i(TAG, "unregisterHeadsetListener");
            unregisterReceiver(mHeadsetListener);
            mHeadsetListener = null;
        }
    }

    /**
     * STARTING counts alongside a hardware-on flag, so call and headset handling also catch a
     * start in flight.
     */
    private boolean isFmStartingOrOn() {
        return (mFmState == STATE_STARTING || isFmOn());
    }

    /**
     * STOPING, or any moment the manager reports FM off, counts as stopping or off.
     */
    private boolean isFmStoppingOrOff() {
        return (mFmState == STATE_STOPING || !isFmOn());
    }

    /**
     * Skips the system request when the stored state is already GAIN and returns that GAIN, which
     * equals the GRANTED code. The listener is created lazily and abandonAudioFocus discards it,
     * so after an abandon the next request starts from NONE. On API 26+ delayed gain is accepted.
     * The raw request result is stored as the new state.
     */
    private int requestAudioFocus() {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioFocusListener();
        }

        int result = mAudioFocusListener.mAudioState;
        if (result != AudioManager.AUDIOFOCUS_GAIN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(mAudioFocusListener)
                        .build();
                Log.i(TAG, "mAudioManager.requestAudioFocus.AudioFocusRequest");
                result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
            } else {
                Log.i(TAG, "mAudioManager.requestAudioFocus.AudioFocusListener");
                result = mAudioManager.requestAudioFocus(mAudioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
        mAudioFocusListener.mAudioState = result;
        Log.i(TAG, "requestAudioFocus " + result);
        return result;
    }

    /**
     * Nulling the listener makes isAudioFocusGained false, makes handleAudioFocusChange ignore
     * later changes and stops the end of a call from restarting FM.
     */
    private void abandonAudioFocus() {
        Log.i(TAG, "abandonAudioFocus");
        if (mAudioFocusListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "mAudioManager.abandonAudioFocusRequest");
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            } else {
                Log.i(TAG, "mAudioManager.abandonAudioFocus");
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
            }
            mAudioFocusListener = null;
        }
    }

    /**
     * Gain or transient gain starts FM if it is off. A transient loss is a non-user stop that
     * keeps focus and the call listener, so a later gain restarts FM. A permanent loss is a user
     * stop that abandons focus. Any other value is ignored.
     */
    private void handleAudioFocusChange() {
        if (mAudioFocusListener == null) {
            Log.i(TAG, "handleAudioFocusChange, mAudioFocusListener is null");
            return;
        }
        int focusChange = mAudioFocusListener.mAudioState;
        Log.i(TAG, "handleAudioFocusChange, focusChange:" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: {
                if (!isFmOn()) {
                    turnFmOn();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                if (isFmStartingOrOn()) {
                    turnFmOffSurely(false);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                turnFmOffSurely(true);
                break;
            }
        }
    }

    /**
     * Non-user stops return early when FM is already stopping or off. User stops always continue
     * so their cleanup runs. During STARTING the stop is queued for onFmTurnedOn instead of being
     * issued.
     */
    private void turnFmOffSurely(boolean fromUser) {
        Log.i(TAG, "turnFmOffSurely, fromUser" + fromUser + ", mFmState:" + mFmState);
        if (!fromUser && isFmStoppingOrOff()) {
            return;
        }
        if (mFmState == STATE_STARTING) {
            mOffPending = true;
            mOffPendingFromUser = fromUser;
            Log.i(TAG, "turnFmOffSurely, in starting, set mOffPending");
        } else {
            turnFmOff(fromUser, false);
        }
    }

    private boolean isAudioFocusGained() {
        return mAudioFocusListener != null
                && mAudioFocusListener.mAudioState == AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * Registered only on voice-capable devices and only once; onFmTurnedOn calls it after each
     * successful start.
     */
    private void registerFmPhoneStateListener() {
        if (!isVoiceCapable) {
            return;
        }
        if (mPhoneStateListener == null) {
            mPhoneStateListener = mStablePhoneStateListener;
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * The field is cleared even when nothing was registered, keeping it null whenever no listen is
     * active.
     */
    private void unregisterFmPhoneStateListener() {
        if (!isVoiceCapable) {
            return;
        }
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = null;
    }

    /**
     * Non-voice-capable devices never report a telephony call.
     */
    private boolean isInCall() {
        if (!isVoiceCapable) {
            return false;
        }
        return mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * MODE_IN_COMMUNICATION is treated as a VoIP call.
     */
    private boolean isVoipCall() {
        return AudioManager.MODE_IN_COMMUNICATION == mAudioManager.getMode();
    }


    /**
     * Calls the hidden SystemProperties.get through reflection and returns the default on any
     * failure.
     */
    public String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getDeclaredMethod("get", String.class, String.class);
            return (String)method.invoke(null, key, defaultValue);
        } catch (Exception e) {
            Log.e("Build", "getSystemProperty error", e);
        }
        return defaultValue;
    }

    /**
     * Reads a static boolean build flag by reflection; any failure leaves the caller's default in
     * place.
     */
    private boolean isInternational(boolean defaultValue) {
        try {
            Class<?> clazz = Class.forName("miui.os.Build");
            Field field = clazz.getField("IS_INTERNATIONAL_BUILD");
            field.setAccessible(true);
            defaultValue  = field.getBoolean(null);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Clamps into the allowed range: a value below Utils.getMinFrequency() becomes that minimum, a
     * value above the maximum becomes the maximum, and anything in between is unchanged.
     */
    private int clipFrequency(int freq) {
        return Math.max(Utils.getMinFrequency(), Math.min(freq, Utils.getMaxFrequency()));
    }

    /**
     * Set in initFmService and nulled in onFmServiceDestroyed; readers outside the lock copy it to
     * a local first.
     */
    private IFmServiceManager mFmManager;
    /**
     * Last requested or reported frequency; turnFmOn(), the notification and re-init all use it.
     */
    private int mCurrFreq = Utils.getDefaultFrequency();

    /**
     * Binder stub handed to clients. getService returns the service object itself, and most
     * methods forward to the service methods of the same name.
     */
    public class LocalBinder extends IFmLocalService.Stub {
        public FmLocalService getService() {
            return FmLocalService.this;
        }

        @Override
        public void initFmService(int freq) throws RemoteException {
            FmLocalService.this.initFmService(freq);
        }

        /**
         * Only the newest client's binder is linked to death: the previous link is removed before
         * the new one is made.
         */
        @Override
        public void registerFmStateListener(IFmLocalServiceCallback callback)
                throws RemoteException {
            unlinkCurrToken();
            mCurrClientToken = callback.asBinder();
            mCurrClientToken.linkToDeath(mClientDeathRecipient, 0);
            FmLocalService.this.registerFmStateListener(callback);
        }

        @Override
        public void unregisterFmStateListener(IFmLocalServiceCallback callback)
                throws RemoteException {
            FmLocalService.this.unregisterFmStateListener(callback);
        }

        @Override
        public boolean isFmServiceReady() throws RemoteException {
            return FmLocalService.this.isFmServiceReady();
        }

        @Override
        public boolean isFmOn() throws RemoteException {
            return FmLocalService.this.isFmOn();
        }

        /**
         * Clears the saved route so that a user start uses the default route for the current
         * headset state.
         */
        @Override
        public void turnFmOn(int freq) throws RemoteException {
            Log.i(TAG, "turnFmOn by user");
            mAudioPathBeforeAutoStop = Utils.AUDIO_PATH_INVALID;
            FmLocalService.this.turnFmOn(freq);
        }

        /**
         * A user stop through turnFmOffSurely, then the media session is deactivated even if the
         * stop was only queued during STARTING.
         */
        @Override
        public void turnFmOff() throws RemoteException {
            turnFmOffSurely(true);
            if (mFmManager != null) {
                mFmManager.setMediaSessionActive(false);
            }
        }

        @Override
        public void seekFm(boolean forward) throws RemoteException {
            FmLocalService.this.seekFm(forward);
        }

        @Override
        public void tuneFm(int freq) throws RemoteException {
            FmLocalService.this.tuneFm(freq);
        }

        @Override
        public void setAudioPath(int audioPath) throws RemoteException {
            FmLocalService.this.setAudioPath(audioPath);
        }

        @Override
        public int getAudioPath() throws RemoteException {
            return FmLocalService.this.getAudioPath();
        }

        @Override
        public void setDelayedStop(long millis) throws RemoteException {
            FmLocalService.this.setDelayedStop(millis);
        }

        /**
         * Passes true so clients receive a sleep-mode change notification.
         */
        @Override
        public void cancelDelayedStop() throws RemoteException {
            FmLocalService.this.cancelDelayedStop(true);
        }

        @Override
        public boolean isInSleepMode() throws RemoteException {
            return FmLocalService.this.isInSleepMode();
        }

        @Override
        public int getCurrentFrequency() throws RemoteException {
            return FmLocalService.this.getCurrentFrequency();
        }

        @Override
        public boolean isScanning() throws RemoteException {
            return FmLocalService.this.isScanning();
        }

        @Override
        public void scanStations() throws RemoteException {
            FmLocalService.this.scanStations();
        }

        @Override
        public void abortScanStations() throws RemoteException {
            FmLocalService.this.abortScanStations();
        }

        @Override
        public void startRecord() throws RemoteException {
            FmLocalService.this.startRecord();
        }

        @Override
        public void stopRecord() throws RemoteException {
            FmLocalService.this.stopRecord();
        }

        @Override
        public long getRecordingTimeInMillis() throws RemoteException {
            return FmLocalService.this.getRecordingTimeInMillis();
        }

        @Override
        public boolean isRecording() throws RemoteException {
            return FmLocalService.this.isRecording();
        }
    }
}
