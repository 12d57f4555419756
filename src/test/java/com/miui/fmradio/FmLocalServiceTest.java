/*
 * Drives FmLocalService end to end through its IFmLocalService binder and checks the string events
 * its state callback records. Each test starts a fresh FmTestHost with the on-air stations from
 * fm.stations, so seek and scan results follow from that list. The stations 88.1, 95.3 and 101.1
 * MHz show up as 8810, 9530 and 10110. Some tests hold FmNative's class monitor to keep a chip
 * operation in progress while a second call arrives.
 */
package com.miui.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.fmradio.FmNative;
import com.android.fmradio.FmService;
import com.miui.fmservice.R;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FmLocalServiceTest {
    /**
     * Replaced in unplugWithInternalAntennaMovesToSpeaker, and set to null by
     * turnOffBroadcastStopsFmThenExits after it tears itself down.
     */
    private FmTestHost host;

    @Before
    public void setUp() throws Exception {
        // Must be set before the host starts, and is cleared in tearDown so it does not leak into
        // other test classes.
        System.setProperty("fm.stations", "88.1,95.3,101.1");
        host = new FmTestHost().start(false);
    }

    @After
    public void tearDown() {
        // Null only after turnOffBroadcastStopsFmThenExits, whose services are already destroyed.
        if (host != null) {
            host.stop();
        }
        System.clearProperty("fm.stations");
    }

    private void headset(int state) {
        // State 1 means plugged and 0 unplugged, as the onHeadsetStateChanged events below show.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        FmTestHost.idle();
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs what falls due. This is how the
        // delay timers are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager am = host.app.getSystemService(AudioManager.class);
        // Takes the listener of the most recent focus request, so a test can feed focus changes to
        // the service directly.
        return shadowOf(am).getLastAudioFocusRequest().listener;
    }

    @Test
    public void startForClientGetsParamsThenReadyAndNotification() throws Exception {
        host.binder.registerFmStateListener(host.callback);
        // Params arrive during registration itself, before initFmService is even called.
        assertEquals(List.of("onFmParams 875 1080 0.1 3"), host.events);
        host.binder.initFmService(8760);
        host.awaitEvent("onFmServiceReady");
        assertTrue(host.binder.isFmServiceReady());
        Notification notification = shadowOf(host.local.get()).getLastForegroundNotification();
        // Frequency 8760 is shown as 87.6 MHz in the foreground notification title.
        assertEquals("87.6 MHz", notification.extras.getString(Notification.EXTRA_TITLE));

        // A client that registers once the service is ready is told so directly.
        List<String> late = new ArrayList<>();
        host.binder.registerFmStateListener(FmTestHost.callback(late, false));
        assertEquals(List.of("onFmParams 875 1080 0.1 3", "onFmServiceReady"), late);
    }

    @Test
    public void turnFmOnPowersUpOnHeadsetPath() throws Exception {
        host.on();
        // Audio path 1 is the headset path; audioPathSwitchesToSpeakerAndBack shows the
        // speakerphone off on it.
        assertTrue(host.events.contains("onFmAudioPathChanged 1"));
        assertTrue(host.binder.isFmOn());
        assertEquals(8760, host.binder.getCurrentFrequency());
        assertEquals(FmService.POWER_UP, host.fm.get().getPowerStatus());
    }

    @Test
    public void turnFmOnRefusals() throws Exception {
        host.binder.registerFmStateListener(host.callback);
        host.binder.initFmService(8760);
        host.awaitEvent("onFmServiceReady");
        // With the headset unplugged, turnFmOn is refused with a toast rather than an error event.
        headset(0);
        host.binder.turnFmOn(8760);
        assertEquals(host.app.getString(R.string.tip_plugin_headset), ShadowToast.getTextOfLatestToast());

        headset(1);
        TelephonyManager tm = host.app.getSystemService(TelephonyManager.class);
        // A ringing call refuses it too, even with a headset plugged.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.binder.turnFmOn(8760);
        assertEquals(host.app.getString(R.string.tip_in_call_state), ShadowToast.getTextOfLatestToast());
        assertFalse(host.binder.isFmOn());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.on();
        // A second turnFmOn while FM is on is refused. These tests pair the second number with the
        // case: 1 here, 0 for a tune during a seek, 3 for a seek without a headset.
        host.binder.turnFmOn(9000);
        host.awaitEvent("onFmServiceError 5 1");
    }

    @Test
    public void turnFmOffRemovesNotificationThenCleansAfterIdle() throws Exception {
        host.on();
        host.binder.turnFmOff();
        host.awaitEvent("onFmTurnedOff");
        assertFalse(host.binder.isFmOn());
        // The foreground state is dropped as soon as FM is off, before any cleanup.
        assertTrue(shadowOf(host.local.get()).isForegroundStopped());
        // Cleanup needs looper time, and 61 s of idling is enough for onServiceClean to arrive.
        idleFor(61000);
        host.awaitEvent("onServiceClean");
    }

    @Test
    public void tuneCompletesClipsAndIsRefusedWhileSeeking() throws Exception {
        host.on();
        // In-band frequencies pass unchanged. Out-of-band ones are clipped to the band edges:
        // 20000 becomes 10800 and 100 becomes 8750.
        host.binder.tuneFm(10110);
        host.awaitEvent("onFmTuneCompleted 10110");
        host.binder.tuneFm(20000);
        host.awaitEvent("onFmTuneCompleted 10800");
        host.binder.tuneFm(100);
        host.awaitEvent("onFmTuneCompleted 8750");

        // The chip is held busy, so the seek is still running when the tune comes.
        synchronized (FmNative.class) {
            // The seek is accepted, and the tune right after is refused with error 5 0 while the
            // seek is still running.
            host.binder.seekFm(true);
            host.binder.tuneFm(9000);
        }
        host.awaitEvent("onFmServiceError 5 0");
        // Once the monitor is released the seek goes on, landing on 8810, the next station up from
        // 8760.
        host.awaitEvent("onFmSeekCompleted 8810");
    }

    @Test
    public void seekFindsNextStationAndWrapsAround() throws Exception {
        host.on();
        host.binder.seekFm(true);
        // Up from 8760, the first station on air is 8810.
        host.awaitEvent("onFmSeekCompleted 8810");
        host.binder.seekFm(false);
        // Nothing lies below 8810, so the seek wraps to the top station, 10110, and that becomes
        // the current frequency.
        host.awaitEvent("onFmSeekCompleted 10110");
        assertEquals(10110, host.binder.getCurrentFrequency());
    }

    @Test
    public void seekWithoutHeadsetIsRefused() throws Exception {
        host.on();
        // A new FmLocalService finds the chip still on, but has seen no headset plugged.
        host.local.destroy();
        FmTestHost.idle();
        // Only the local service is rebuilt, so the chip state survives. The new instance needs
        // its own binder, listener and init before use.
        host.local = Robolectric.buildService(FmLocalService.class).create();
        host.binder = IFmLocalService.Stub.asInterface(host.local.get().onBind(new Intent()));
        // Drops the first instance's events so the waits below see only the new one's.
        host.events.clear();
        host.binder.registerFmStateListener(host.callback);
        host.binder.initFmService(8760);
        host.awaitEvent("onFmServiceReady");
        assertTrue(host.binder.isFmOn());
        host.binder.seekFm(true);
        host.awaitEvent("onFmServiceError 5 3");
    }

    @Test
    public void scanReportsEachStationAndCompletesWhenTheSeekWraps() throws Exception {
        host.on();
        // The scan seeks up through 8810, 9530 and 10110. The next seek wraps back to a station
        // already found, which ends the scan with a count of 3.
        host.binder.scanStations();
        host.awaitEvent("onScanComplete 3");
        // Events before onScanStart come from turning FM on, so the comparison starts at
        // onScanStart.
        assertEquals(List.of("onScanStart", "onStationScaned 8810", "onStationScaned 9530",
                "onStationScaned 10110", "onScanComplete 3"),
                host.events.subList(host.events.indexOf("onScanStart"), host.events.size()));
        assertFalse(host.binder.isScanning());
    }

    @Test
    public void abortEndsTheScanAtTheNextStation() throws Exception {
        host.on();
        // Holding FmNative's monitor keeps the scan from getting past its first seek, so it is
        // still running when checked and aborted.
        synchronized (FmNative.class) {
            host.binder.scanStations();
            assertTrue(host.binder.isScanning());
            host.binder.abortScanStations();
        }
        // The abort takes effect once the seek in flight ends. One station, 8810, is counted, and
        // 9530 is never reported.
        host.awaitEvent("onScanComplete 1");
        assertFalse(host.events.contains("onStationScaned 9530"));
    }

    @Test
    public void audioPathSwitchesToSpeakerAndBack() throws Exception {
        host.on();
        AudioManager am = host.app.getSystemService(AudioManager.class);
        // Path 2 is the speaker, and the speakerphone is switched on with it.
        host.binder.setAudioPath(2);
        host.awaitEvent("onFmAudioPathChanged 2");
        assertEquals(2, host.binder.getAudioPath());
        assertTrue(am.isSpeakerphoneOn());
        // Checked without waiting, so the path and the speakerphone change before setAudioPath
        // returns.
        host.binder.setAudioPath(1);
        assertEquals(1, host.binder.getAudioPath());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void sleepTimerTurnsFmOffAndCanBeCancelled() throws Exception {
        host.on();
        host.binder.setDelayedStop(2000);
        host.awaitEvent("onFmSleepModeChange true");
        assertTrue(host.binder.isInSleepMode());
        host.binder.cancelDelayedStop();
        host.awaitEvent("onFmSleepModeChange false");
        // After the cancel, 3 s of looper time pass and FM is still on.
        idleFor(3000);
        assertTrue(host.binder.isFmOn());

        // A new timer replaces the earlier one.
        host.binder.setDelayedStop(1000);
        // Had the 1000 ms timer survived, it would have fired by 1500 ms. Sleep mode still holds
        // there, and FM turns off only at 2000 ms, when the second timer is due.
        host.binder.setDelayedStop(2000);
        idleFor(1500);
        assertTrue(host.binder.isInSleepMode());
        idleFor(500);
        host.awaitEvent("onFmTurnedOff");
        assertFalse(host.binder.isInSleepMode());
    }

    @Test
    public void headsetUnplugTurnsFmOffAndNoiseMutes() throws Exception {
        host.on();
        // Without an internal antenna, unplugging the headset turns FM off.
        headset(0);
        host.awaitEvent("onFmTurnedOff");
        host.awaitEvent("onHeadsetStateChanged false");
        headset(1);
        host.awaitEvent("onHeadsetStateChanged true");

        host.binder.turnFmOn(8760);
        // One onFmTurnedOn is already in the list from earlier, so a count of two marks this
        // turn-on.
        host.await(() -> host.events.stream().filter("onFmTurnedOn"::equals).count() == 2);
        // Audio becoming noisy mutes the chip. The muted flag is a private static field of
        // FmNative, read here by reflection.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        FmTestHost.idle();
        Field muted = FmNative.class.getDeclaredField("sMuted");
        muted.setAccessible(true);
        assertTrue(muted.getBoolean(null));
    }

    @Test
    public void unplugWithInternalAntennaMovesToSpeaker() throws Exception {
        // The property must be set before the services start, so the host from setUp is stopped
        // and a new one started after the override.
        host.stop();
        ShadowSystemProperties.override("persist.internalAntenna.enable", "true");
        host = new FmTestHost().start(false).on();
        headset(0);
        // With the internal antenna, unplugging moves audio to the speaker, path 2, and still
        // reports the headset as plugged, so FM stays on.
        host.awaitEvent("onFmAudioPathChanged 2");
        host.awaitEvent("onHeadsetStateChanged true");
        assertTrue(host.binder.isFmOn());
        // Set back to false once the checks have passed.
        ShadowSystemProperties.override("persist.internalAntenna.enable", "false");
    }

    @Test
    public void callStopsFmAndIdleResumesOnTheSamePath() throws Exception {
        host.on();
        // The speaker path is set before the call, so the resume can be checked to keep it.
        host.binder.setAudioPath(2);
        TelephonyManager tm = host.app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.awaitEvent("onFmTurnedOff");
        // Cleared so the onFmAudioPathChanged 2 found below comes from the resume, not from the
        // earlier setAudioPath.
        host.events.clear();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.awaitEvent("onFmTurnedOn");
        assertTrue(host.events.contains("onFmAudioPathChanged 2"));
    }

    @Test
    public void audioFocusLossStopsAndGainResumes() throws Exception {
        host.on();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        // A transient loss stops FM, and the gain that follows restarts it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.awaitEvent("onFmTurnedOff");
        host.events.clear();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.awaitEvent("onFmTurnedOn");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.awaitEvent("onFmTurnedOff");
        // A full loss is a user stop: focus is given up, so a later gain does not restart FM.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Gives pending work 200 ms to run before checking that nothing restarted FM.
        FmTestHost.run(200);
        assertFalse(host.binder.isFmOn());
    }

    @Test
    public void turnOffBroadcastStopsFmThenExits() throws Exception {
        host.on();
        List<Integer> exits = new ArrayList<>();
        // checkPermission allows everything, so installing and later removing this manager is not
        // refused. checkExit records the status and throws, so System.exit does not end the test
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit refused in a test");
            }
        });
        try {
            host.app.sendBroadcast(new Intent("miui.intent.action.TURN_OFF"));
            // The exit follows handling of the broadcast, so the test waits until one has been
            // recorded.
            host.await(() -> !exits.isEmpty());
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit, with status 1, and FmService reports POWER_DOWN.
        assertEquals(List.of(1), exits);
        assertEquals(FmService.POWER_DOWN, host.fm.get().getPowerStatus());
        // The exit took the manager's thread with it: tear down what a new process would not have.
        try {
            host.local.destroy();
        } catch (IllegalStateException managerThreadDied) {
            host.fm.destroy();
        }
        // Tells tearDown not to stop a host whose services are already gone.
        host = null;
    }

    @Test
    public void taskRemovalStopsFmAndLastUnbindTearsDown() throws Exception {
        host.on();
        // Called directly; it turns FM off just as removing the app's task would.
        host.local.get().onTaskRemoved(new Intent());
        host.awaitEvent("onFmTurnedOff");
        // After unregistering, the callback must get nothing. The list is cleared and checked
        // empty after a full on and off cycle, with progress watched through the service's isFmOn
        // instead.
        host.binder.unregisterFmStateListener(host.callback);
        host.events.clear();
        host.binder.turnFmOn(8760);
        host.await(host.local.get()::isFmOn);
        host.binder.turnFmOff();
        host.await(() -> !host.local.get().isFmOn());
        assertTrue(host.events.isEmpty());

        // The last unbind makes the service stop itself, after which it no longer reports ready.
        host.local.get().onUnbind(new Intent());
        host.await(() -> shadowOf(host.local.get()).isStoppedBySelf());
        assertFalse(host.binder.isFmServiceReady());
    }
}
