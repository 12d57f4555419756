package com.android.fmradio;

import java.util.TreeSet;

/**
 * Stand-in for the FM chip's JNI class, a device that can't be had here. FmNativeProxy finds it by
 * reflection. It keeps the power state and the tuned frequency; the stations on air come from the
 * system property fm.stations (MHz, comma separated, e.g. 88.1,95.3), none when unset.
 */
public class FmNative {
    private static boolean sOpened;
    private static boolean sPoweredUp;
    private static boolean sMuted;
    /** Tuned frequency in 100 kHz units. */
    private static int sStation;

    /**
     * openDev always succeeds in this stub, whereas on a device it reports whether the FM chip
     * could be opened.
     */
    public static synchronized boolean openDev() {
        sOpened = true;
        return true;
    }

    public static synchronized boolean closeDev() {
        sOpened = false;
        sPoweredUp = false;
        return true;
    }

    public static synchronized boolean powerUp(float frequency) {
        if (!sOpened) {
            return false;
        }
        sPoweredUp = true;
        sStation = FmUtils.computeStation(frequency);
        return true;
    }

    public static synchronized boolean powerDown(int type) {
        boolean wasUp = sPoweredUp;
        sPoweredUp = false;
        return wasUp;
    }

    public static synchronized boolean tune(float frequency) {
        if (!sPoweredUp) {
            return false;
        }
        sStation = FmUtils.computeStation(frequency);
        return true;
    }

    /**
     * Moves to the nearest station in the given direction, wrapping around the band; stays where
     * it is when there is none. Returns the new frequency, or -1 while powered down.
     */
    public static synchronized float seek(float frequency, boolean isUp) {
        if (!sPoweredUp) {
            return -1f;
        }
        TreeSet<Integer> stations = stationsOnAir();
        int from = FmUtils.computeStation(frequency);
        Integer next = isUp ? stations.higher(from) : stations.lower(from);
        if (next == null && !stations.isEmpty()) {
            next = isUp ? stations.first() : stations.last();
        }
        sStation = next != null ? next : from;
        return FmUtils.computeFrequency(sStation);
    }

    public static synchronized boolean stopScan() {
        return sPoweredUp;
    }

    public static synchronized int switchAntenna(int antenna) {
        return sOpened ? 0 : -1;
    }

    public static synchronized int setMute(boolean mute) {
        sMuted = mute;
        return sPoweredUp ? 0 : -1;
    }

    private static TreeSet<Integer> stationsOnAir() {
        TreeSet<Integer> stations = new TreeSet<>();
        for (String mhz : System.getProperty("fm.stations", "").split(",")) {
            if (!mhz.trim().isEmpty()) {
                stations.add(FmUtils.computeStation(Float.parseFloat(mhz.trim())));
            }
        }
        return stations;
    }
}
