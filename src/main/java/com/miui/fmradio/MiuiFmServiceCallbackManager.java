/*
 * Holds FM service listeners in a RemoteCallbackList and sends each service event to all of them.
 * Listeners are added and removed through registerCallback and unregisterCallback. Every notify
 * method locks the list, snapshots it with beginBroadcast, calls the matching callback on each
 * listener in turn and releases the snapshot with finishBroadcast. A failing listener call is
 * logged and the loop moves on, so one listener does not stop the rest from hearing the event.
 * After kill() the list is empty and refuses new registrations, so later broadcasts reach no one.
 */
package com.miui.fmradio;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

public class MiuiFmServiceCallbackManager {
    private static final String TAG = Utils.LOG_PREF + "MiuiFmServiceCbMgr";

    /**
     * RemoteCallbackList tracks each listener by its binder and drops it when the listener's
     * process dies; the list object is also the lock shared by registration and every broadcast.
     */
    private final RemoteCallbackList<IFmLocalServiceCallback> mFmStateListeners = new RemoteCallbackList<IFmLocalServiceCallback>();

    public MiuiFmServiceCallbackManager() {
    }

    /**
     * Unregisters every listener and marks the list dead, so later register calls are refused and
     * broadcasts find nothing to call.
     */
    public void kill() {
        mFmStateListeners.kill();
    }

    /**
     * Read without the lock; counts the currently registered listeners and returns zero once kill
     * has run.
     */
    public int getCallbackCount() {
        return mFmStateListeners.getRegisteredCallbackCount();
    }

    /**
     * Listeners are keyed by their binder, so registering the same listener twice keeps one entry;
     * the boolean from register, which is false after kill, is discarded.
     */
    public void registerCallback(IFmLocalServiceCallback cb) {
        // Taking the list's monitor serializes registration with broadcasts running on other
        // threads.
        synchronized (mFmStateListeners) {
            Log.d(TAG, "registerCallback");
            mFmStateListeners.register(cb);
        }
    }

    /**
     * Removes by binder; unregistering a listener that was never registered or has already died
     * changes nothing.
     */
    public void unregisterCallback(IFmLocalServiceCallback cb) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "unregisterCallback");
            mFmStateListeners.unregister(cb);
        }
    }

    /**
     * Tells listeners the service is ready; every other notify method repeats this same broadcast
     * sequence.
     */
    public void notifyServiceReady() {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyServiceReady");
            // beginBroadcast copies the current listeners into a snapshot and returns its size;
            // starting a second broadcast before finishBroadcast throws IllegalStateException,
            // which is why every broadcast runs under the same lock.
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    // getBroadcastItem indexes the snapshot and is valid only for 0 to size minus
                    // one, so a listener registered mid-loop is not called this round.
                    mFmStateListeners.getBroadcastItem(i).onFmServiceReady();
                } catch (RemoteException e) {
                    // A RemoteException from one listener, for example from a dead remote process,
                    // is logged and the loop continues with the next index.
                    Log.e(TAG, "notifyServiceReady", e);
                }
            }
            // Releases the snapshot; without this call the next beginBroadcast on this list would
            // fail.
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Calls onFmTurnedOn on each listener; the event carries no data.
     */
    public void notifyFmTurnedOn() {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmTurnedOn");
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmTurnedOn();
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmTurnedOn", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Calls onFmTurnedOff on each listener, using the same snapshot-and-call sequence as
     * notifyFmTurnedOn.
     */
    public void notifyFmTurnedOff() {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmTurnedOff");
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmTurnedOff();
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmTurnedOff", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Logs the tuned frequency first, then passes it unchanged to every listener.
     */
    public void notifyFmTuneCompleted(int freq) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmTuneCompleted, freq:" + freq);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmTuneCompleted(freq);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmTuneCompleted", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Forwards the frequency a seek settled on as given, with no range check against the Utils
     * bounds.
     */
    public void notifyFmSeekCompleted(int freq) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmSeekCompleted, freq:" + freq);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmSeekCompleted(freq);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmSeekCompleted", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Forwards the audio path value unchanged, without checking it against any set of known
     * values.
     */
    public void notifyFmAudioPathChanged(int audioPath) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmAudioPathChanged, audioPath:" + audioPath);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                   mFmStateListeners.getBroadcastItem(i).onFmAudioPathChanged(audioPath);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmAudioPathChanged", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * The RDS text is logged and forwarded as is; a null rds is logged as "null" and reaches
     * listeners as null.
     */
    public void notifyFmRdsChanged(String rds) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmRdsChanged, rds:" + rds);

            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmRdsChanged(rds);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmRdsChanged", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }
    /**
     * Both error codes are logged together and then sent to every listener unchanged.
     */
    public void notifyFmServiceError(int type, int what) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmServiceError, errCode:" + type + ", what:"
                    + what);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmServiceError(type, what);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmServiceError", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Calls onScanStart on each listener; the event carries no data.
     */
    public void notifyFmScanStarted() {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmScanStarted");
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onScanStart();
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmScanStarted", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Each call makes a full broadcast that carries a single frequency.
     */
    public void notifyFmStationScanned(int freq) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmStationScanned, freq:" + freq);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onStationScaned(freq);

                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmStationScanned", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Forwards count unchanged, including zero.
     */
    public void notifyFmScanCompleted(int count) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmScanCompleted, count:" + count);
            final int listenerSize = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < listenerSize; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onScanComplete(count);
                } catch (Exception e) {
                    // Unlike most notify methods, this catch takes any Exception, so a runtime
                    // failure in one listener is logged and the rest still receive the count.
                    Log.e(TAG, "notifyFmScanCompleted", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * The recording path is forwarded to listeners, but only the event name is logged.
     */
    public void notifyFmRecordStarted(String path) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmRecordStarted");

            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmRecordStarted(path);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmRecordStarted", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Uses the same two-code error shape as notifyFmServiceError but delivers it to
     * onFmRecordError, so listeners can tell recording failures from service failures.
     */
    public void notifyFmRecordError(int type, int what) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmRecordError, errCode:" + type + ", what:"
                    + what);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmRecordError(type, what);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmRecordError", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Hands the path to onFmRecordStop; as with the start event, the path is left out of the log.
     */
    public void notifyFmRecordStopped(String path) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmRecordStopped");
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmRecordStop(path);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmRecordStopped", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Forwards the sleep-mode flag to onFmSleepModeChange; the log line omits the flag value.
     */
    public void notifyFmSleepModeChange(boolean enable) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyFmSleepModeChange");

            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onFmSleepModeChange(enable);
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyFmSleepModeChange", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Logs whether a headset is plugged in and forwards that flag to every listener.
     */
    public void notifyHeadsetStateChanged(boolean pluggedIn) {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyHeadsetStateChanged, headset:" + pluggedIn);
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onHeadsetStateChanged(pluggedIn);
                } catch (Exception e) {
                    // Catches any Exception, as notifyFmScanCompleted does, so one listener's
                    // runtime failure does not keep the plug state from the others.
                    Log.e(TAG, "notifyHeadsetStateChanged error", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

    /**
     * Calls onServiceClean on every listener; nothing here empties the list, so listeners stay
     * registered until they unregister or kill runs.
     */
    public void notifyServiceClean() {
        synchronized (mFmStateListeners) {
            Log.d(TAG, "notifyServiceClean");
            final int size = mFmStateListeners.beginBroadcast();
            for (int i = 0; i < size; i++) {
                try {
                    mFmStateListeners.getBroadcastItem(i).onServiceClean();
                } catch (RemoteException e) {
                    Log.e(TAG, "notifyServiceClean", e);
                }
            }
            mFmStateListeners.finishBroadcast();
        }
    }

}
