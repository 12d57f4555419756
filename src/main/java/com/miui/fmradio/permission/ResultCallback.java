/*
 * Receives the Response for one Request once its flow completes.
 */
package com.miui.fmradio.permission;

public interface ResultCallback {
    void onComplete(Response response);
}
