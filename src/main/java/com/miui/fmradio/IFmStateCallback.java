/*
 * Declares listener callbacks for FM service lifecycle, power changes, tune and seek results,
 * audio path, RDS text and errors.
 */
package com.miui.fmradio;

public interface IFmStateCallback {
    void onFmServiceReady();
    void onFmAudioPathChanged(int audioPath);
    void onFmRdsChanged(String rds);
    void onFmServiceError(int type, int what);
    void onFmServiceDestroyed();
    void onFmSeekCompleted(int freq);
    void onFmTurnedOn();
    void onFmTurnedOff();
    void onFmTuneCompleted(int freq);
}
