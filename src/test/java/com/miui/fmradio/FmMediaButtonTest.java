/*
 * Checks the media-button path: key events are broadcast straight to FmMediaButtonIntentReceiver,
 * which forwards accepted keys as FM_MEDIA_BUTTON broadcasts that the service acts on. Only 88.1
 * and 95.3 are on air here.
 */
package com.miui.fmradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmMediaButtonTest {
    private FmTestHost host;

    @Before
    public void setUp() throws Exception {
        System.setProperty("fm.stations", "88.1,95.3");
        host = new FmTestHost().start(false);
    }

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("fm.stations");
    }

    private void press(int action, int keyCode) {
        // Addressed to the receiver class explicitly, as FmService's media session names it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(host.app, FmMediaButtonIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        FmTestHost.idle();
    }

    private long forwarded() {
        // Counts every FM_MEDIA_BUTTON broadcast the app has sent so far in the test, so each
        // number below is a running total, not a count per press.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> FmMediaButtonIntentReceiver.FM_MEDIA_BUTTON.equals(i.getAction()))
                .count();
    }

    @Test
    public void mediaKeysSeekPauseAndPlay() throws Exception {
        host.on();
        // Next seeks up, and from 87.6 the first station is 88.1.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        host.awaitEvent("onFmSeekCompleted 8810");
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        host.awaitEvent("onFmTurnedOff");
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        // Play turns FM back on, giving the test's second onFmTurnedOn.
        host.await(() -> host.events.stream().filter("onFmTurnedOn"::equals).count() == 2);
    }

    @Test
    public void receiverForwardsOnlyMediaKeyUpsOutsideCalls() {
        // Key-down events and non-media keys are dropped.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, forwarded());

        TelephonyManager tm = host.app.getSystemService(TelephonyManager.class);
        // During an off-hook call, even a media key-up is dropped.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, forwarded());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // An idle state is not enough when it can't be read: without READ_PHONE_STATE the key is
        // still dropped.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, forwarded());

        // A device without voice has no calls to check.
        shadowOf(tm).setVoiceCapable(false);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        // The only forward of the test comes from this press, despite the off-hook state.
        assertEquals(1, forwarded());
    }
}
