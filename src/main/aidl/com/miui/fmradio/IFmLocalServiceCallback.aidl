package com.miui.fmradio;

interface IFmLocalServiceCallback {
    void onFmServiceReady();
    void onFmTurnedOn();
    void onFmTurnedOff();
    void onFmTuneCompleted(int freq);
    void onFmSeekCompleted(int freq);
    void onFmAudioPathChanged(int audioPath);
    void onFmRdsChanged(String rds);
    void onFmServiceError(int type, int what);
    void onScanStart();
    void onStationScaned(int freq);
    void onScanComplete(int count);
    void onFmRecordStarted(String path);
    void onFmRecordError(int type, int what);
    void onFmRecordStop(String path);
    void onFmSleepModeChange(boolean enable);
    void onHeadsetStateChanged(boolean pluggedIn);
    void onServiceClean();
    void onFmParams(int minFreq, int maxFreq, float step, int stream);
}
