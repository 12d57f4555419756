/*
 * A scan reports its start, then one station per call, then the total found.
 */
package com.miui.fmradio;

/**
 * Receives the progress of a station scan.
 */
public interface IFmScanListener {
    void onScanStart();
    void onStationScaned(int freq);
    void onScanComplete(int count);
}
