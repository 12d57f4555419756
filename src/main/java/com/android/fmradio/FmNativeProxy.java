/*
 * Forwards FM radio calls to the static methods of com.android.fmradio.FmNative through
 * reflection, so this code still runs when that class is absent. The static initializer looks the
 * class up once. Each public wrapper then hands a method name, parameter types and arguments to
 * reflect, which returns the raw result or null. Wrappers turn that result into a typed value, and
 * null or a wrong type becomes a sentinel: -1 for numbers, null for arrays, false for booleans.
 * Callers therefore cannot tell a failed call from a genuine -1 or false result.
 */
package com.android.fmradio;

import android.util.Log;

import java.lang.reflect.Method;

public class FmNativeProxy {
	private static final String TAG = "FmNativeProxy";

	/**
	 * Sentinel for failed or missing numeric results; the short-returning wrappers narrow it to a
	 * short -1.
	 */
	private static final int invalidInt = -1;

	/**
	 * Stays null when the lookup fails, and then every reflect call returns null without trying
	 * getMethod.
	 */
	static Class<?> fmNativeCls;

	static {
		try {
			// Runs once at class load; Class.forName also initializes FmNative, and any failure is
			// only logged.
			fmNativeCls = Class.forName("com.android.fmradio.FmNative");
		} catch (Exception e) {
			Log.e("mytag", e.getMessage(), e);
		}
	}

	public static short activeAf() {
		// Here null fills the parameter-types slot and args stays empty; getMethod treats null
		// types as an empty array, so it looks up a no-argument method.
		Object activeAf = reflect("activeAf", null);
		try {
			// A non-Short result throws ClassCastException on the cast, which the catch turns into
			// -1; readRds and similar wrappers use an instanceof check instead.
			return (activeAf != null) ? (Short) activeAf : -1;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return -1;
		}
	}

	public static short[] autoScan() {
		Object autoScan = reflect("autoScan", null);
		try {
			return (autoScan != null) ? (short[]) autoScan : null;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static boolean closeDev() {
		Object closeDev = reflect("closeDev", null);
		// Comparing against Boolean.TRUE yields false for a null or non-Boolean result, so an
		// unavailable call reads as failure.
		return Boolean.TRUE.equals(closeDev);
	}

	public static short[] emcmd(short[] cmdBuf) {
		Object emcmd = reflect("emcmd", new Class[] { short[].class },
				new Object[] { cmdBuf });
		try {
			return (emcmd != null) ? (short[]) emcmd : null;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static boolean emsetth(int rssi, int smg) {
		Object emsetth = reflect("emsetth", new Class[] { int.class,
				int.class }, new Object[] { rssi, smg });
		return Boolean.TRUE.equals(emsetth);
	}

	public static int[] getHardwareVersion() {
		Object getHardwareVersion = reflect("getHardwareVersion", null);
		try {
			return (getHardwareVersion != null) ? (int[]) getHardwareVersion
					: null;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static byte[] getLrText() {
		Object getLrText = reflect("getLrText", null);
		try {
			return (getLrText != null) ? (byte[]) getLrText : null;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static byte[] getPs() {
		Object getPs = reflect("getPs", null);
		try {
			return (getPs != null) ? (byte[]) getPs : null;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static int isRdsSupport() {
		Object isRdsSupport = reflect("isRdsSupport", null);
		// The instanceof test also rejects null, so -1 comes back without any exception.
		return (isRdsSupport instanceof Integer) ? (Integer) isRdsSupport
				: invalidInt;
	}

	public static boolean openDev() {
		Object openDev = reflect("openDev", null);
		return Boolean.TRUE.equals(openDev);
	}

	public static boolean powerDown(int type) {
		Object powerDown = reflect("powerDown", new Class[] { int.class },
				new Object[] { type });
		return Boolean.TRUE.equals(powerDown);
	}

	public static boolean powerUp(float frequency) {
		Object powerUp = reflect("powerUp", new Class[] { float.class },
				new Object[] { frequency });
		return Boolean.TRUE.equals(powerUp);
	}

	public static short readCapArray() {
		Object readCapArray = reflect("readCapArray", null);
		return (readCapArray instanceof Short) ? (Short) readCapArray
				: (short) invalidInt;
	}

	public static short readRds() {
		Object readRds = reflect("readRds", null);
		return (readRds instanceof Short) ? (Short) readRds : (short) invalidInt;
	}

	public static short readRdsBler() {
		Object readRdsBler = reflect("readRdsBler", null);
		return (readRdsBler instanceof Short) ? (Short) readRdsBler
				: (short) invalidInt;
	}

	public static int readRssi() {
		Object readRssi = reflect("readRssi", null);
		return (readRssi instanceof Integer) ? (Integer) readRssi : invalidInt;
	}

	public static float seek(float frequency, boolean isUp) {
		Object seek = reflect("seek", new Class[] { float.class, boolean.class },
				new Object[] { frequency, isUp });
		// -1f marks failure, so a seek result of exactly -1 looks the same.
		return (seek instanceof Float) ? (Float) seek : -1f;
	}

	public static boolean setDesenseChannel(float frequency, int mode) {
		Object setDesenseChannel = reflect("setDesenseChannel", new Class[] {
				float.class, int.class }, new Object[] { frequency, mode });
		return Boolean.TRUE.equals(setDesenseChannel);
	}

	public static boolean setDesenseList(int n, float f) {
		Object setDesenseList = reflect("setDesenseList", new Class[] {
				int.class, float.class }, new Object[] { n, f });
		return Boolean.TRUE.equals(setDesenseList);
	}

	public static int setMute(boolean mute) {
		Object setMute = reflect("setMute", new Class[] { boolean.class },
				new Object[] { mute });
		return (setMute instanceof Integer) ? (Integer) setMute : invalidInt;
	}

	public static int setRds(boolean enable) {
		Object setRds = reflect("setRds", new Class[] { boolean.class },
				new Object[] { enable });
		return (setRds instanceof Integer) ? (Integer) setRds : invalidInt;
	}

	public static boolean setStereoMono(boolean isStereo) {
		Object setStereoMono = reflect("setStereoMono", new Class[] { boolean.class },
				new Object[] { isStereo });
		return Boolean.TRUE.equals(setStereoMono);
	}

	public static boolean stereoMono() {
		Object stereoMono = reflect("stereoMono", null);
		return Boolean.TRUE.equals(stereoMono);
	}

	public static boolean stopScan() {
		Object stopScan = reflect("stopScan", null);
		return Boolean.TRUE.equals(stopScan);
	}

	public static int switchAntenna(int antenna) {
		Object ret = reflect("switchAntenna", new Class[] { int.class },
				new Object[] { antenna });
		return (ret instanceof Integer) ? (Integer) ret : invalidInt;
	}

	public static boolean tune(float frequency) {
		Object tune = reflect("tune", new Class[] { float.class },
				new Object[] { frequency });
		return Boolean.TRUE.equals(tune);
	}

	// Invokes the named static method of FmNative; returns null if the class or call is unavailable.
	private static Object reflect(String method, Class<?>[] cls, Object... args) {
		// Skips the lookup when the static initializer could not load the class.
		if (fmNativeCls == null) {
			return null;
		}

		Log.i(TAG, "reflect method: " + method);
		Method m;
		try {
			// getMethod finds only public methods and needs exact parameter types, so float.class
			// must match a float parameter in the target signature; a mismatch throws
			// NoSuchMethodException, which is logged below.
			m = fmNativeCls.getMethod(method, cls);
			// The null receiver works only for static methods; an instance method would make
			// invoke throw NullPointerException, which is caught and logged. Boxed arguments are
			// unboxed by invoke, and primitive results come back boxed, so a float returns as
			// Float.
			return m.invoke(null, args);
		} catch (Exception e) {
			Log.e(TAG, "call method " + method + " failed", e);
		}

		// Any lookup or invocation failure ends here with null, and each wrapper turns that into
		// its sentinel.
		return null;
	}
}
