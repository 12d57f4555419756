package com.miui.fmradio;

import com.miui.fmradio.IFmLocalServiceCallback;

interface IFmLocalService {
    void initFmService(int freq);
    void registerFmStateListener(IFmLocalServiceCallback callback);
    void unregisterFmStateListener(IFmLocalServiceCallback callback);
    boolean isFmServiceReady();
    boolean isFmOn();
    void turnFmOn(int freq);
    void turnFmOff();
    void seekFm(boolean forward);
    void tuneFm(int freq);
    void setAudioPath(int audioPath);
    int getAudioPath();
    void setDelayedStop(long millis);
    void cancelDelayedStop();
    boolean isInSleepMode();
    int getCurrentFrequency();
    boolean isScanning();
    void scanStations();
    void abortScanStations();
    void startRecord();
    void stopRecord();
    long getRecordingTimeInMillis();
    boolean isRecording();
}
