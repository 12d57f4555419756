/*
 * Delivers every FmService event through one call; tune and seek events also carry a frequency in
 * MHz.
 */
package com.android.fmradio;

import android.os.Bundle;

/**
 * Receives FmService events. The bundle's "callback_flag" tells the event apart.
 */
public interface FmListener {
    void onCallBack(Bundle bundle);
}
