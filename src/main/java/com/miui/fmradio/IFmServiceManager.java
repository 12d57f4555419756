/*
 * Declares control of the FM hardware as signatures only, so each implementation decides its own
 * threading. Frequencies here are ints, unlike FmService's MHz floats.
 */
package com.miui.fmradio;

/**
 * Drives the FM hardware service. Events come back through the IFmStateCallback and
 * IFmScanListener given to initFmServiceManager.
 */
public interface IFmServiceManager {
    void initFmServiceManager(IFmStateCallback callback, IFmScanListener listener);
    boolean isFmServiceReady();
    void destroy();
    void turnFmOn(int frequency);
    void turnFmOff();
    boolean isFmOn();
    boolean tuneFm(int frequency);
    boolean seekFm(boolean isSeekUp);
    int getCurrentFrequency();
    void setAudioPath(int audioPath);
    int getAudioPath();
    boolean isScanning();
    /**
     * Returns nothing; progress arrives through IFmScanListener, and isScanning tells whether a
     * scan is still running.
     */
    void scanStations();
    void abortScanStation();
    void setMediaSessionActive(boolean active);
    void setInternalAntennaStatusByHeadset(boolean isPlugIn);
    void mute();
    void unMute();
    void setFMVolumeIndex(int index);
}
