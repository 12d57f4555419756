/*
 * Forwards headset and media-key presses to the app's own broadcast action, dropping them while a
 * phone call is active. On a voice-capable device the receiver needs READ_PHONE_STATE to query the
 * call state, and it returns without forwarding if that permission is missing or the state is not
 * idle. Devices without voice skip the call check and go straight to key handling. Only key-up
 * events of six playback keys are rebroadcast, carrying the original KeyEvent under
 * EXTRA_KEY_EVENT.
 */
package com.miui.fmradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

public class FmMediaButtonIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "Fm:s-FmMediaBtnReceiver";

    public static final String FM_MEDIA_BUTTON = "com.miui.fmradio.action.MEDIA_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {

        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr.isVoiceCapable()) {
            // Without this permission the call state cannot be read, so the receiver cannot tell
            // whether a call is running and drops the press.
            if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onReceive, action:" + intent.getAction() + ", skip: no permission");
                return;
            }

            if (tmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                return;
            }
        }

        String action = intent.getAction();
        Log.i(TAG, "onReceive, action:" + action);
        if (action != null && action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            int keycode = event.getKeyCode();
            // A press arrives as a down event followed by an up event, so filtering on ACTION_UP
            // forwards one broadcast per press. Any other key, such as a volume key, is ignored.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (KeyEvent.KEYCODE_HEADSETHOOK == keycode
                    || KeyEvent.KEYCODE_MEDIA_PAUSE == keycode ||
                    KeyEvent.KEYCODE_MEDIA_PLAY == keycode
                    || KeyEvent.KEYCODE_MEDIA_NEXT == keycode ||
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode
                    || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode)) {
                Intent btnIntent = new Intent(FM_MEDIA_BUTTON);
                btnIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                context.sendBroadcast(btnIntent);
            }
        }
    }
}
