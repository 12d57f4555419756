/*
 * A Robolectric shadow of Resources that changes only getInteger: one fixed id returns the
 * constant 5, and every other id is answered by the real Resources method.
 */
package com.miui.fmradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone maker's framework resources, which the device supplies and no app can
 * build: answers their integer 0x110b0019, the MP3 recording quality, as the device would. Every
 * other id goes to the real implementation.
 */
@Implements(Resources.class)
public class ShadowDeviceResources extends ShadowResources {
    static final int FM_RECORD_QUALITY_ID = 0x110b0019;
    static final int FM_RECORD_QUALITY = 5;

    @RealObject
    private Resources mRealResources;

    @Implementation
    protected int getInteger(int id) {
        if (id == FM_RECORD_QUALITY_ID) {
            return FM_RECORD_QUALITY;
        }
        // @Direct runs the real getInteger instead of this shadow again, so other ids do not
        // recurse back here.
        return reflector(ResourcesReflector.class, mRealResources).getInteger(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getInteger(int id);
    }
}
