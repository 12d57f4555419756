/*
 * Sets up Robolectric so the FM services run as on a device whose user already granted everything:
 * runtime permissions, the recording folder's persisted URI grant, mounted storage with room, a
 * sound recorder package, microphone reads that take real time, and FmService's binder for
 * bindService. Tests then call FmLocalService through binder and read what it did from events,
 * which a logging proxy callback fills. start must come first. await and awaitEvent poll events
 * while idle and run drive the main looper, which Robolectric leaves paused.
 */
package com.miui.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import com.android.fmradio.FmService;
import com.miui.fmradio.permission.Util;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for a test: what Android and a user who granted everything earlier would
 * have done, then binds FmLocalService as the player app does, with a callback that logs events.
 */
public class FmTestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per callback call: the method name, then each argument after a space. A
     * copy-on-write list lets await read it while service threads append.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public ServiceController<FmLocalService> local;
    public ServiceController<FmService> fm;
    public IFmLocalService binder;
    public IFmLocalServiceCallback callback;

    /**
     * Must run before any other instance method, since it fills local, fm, binder and callback.
     * With print set, each event is also echoed to standard output.
     */
    public FmTestHost start(boolean print) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        app.getContentResolver().takePersistableUriPermission(
                Uri.parse(Util.SAF_URI_GRANTED_RECORD_ROOT),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1<<20 = 1048576 blocks in all, with 262144 free and available, so free-space
        // checks on external storage find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        PackageInfo recorder = new PackageInfo();
        recorder.packageName = "com.android.soundrecorder";
        recorder.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(recorder);
        // A device's microphone gives its samples in real time: a read lasts as long as they play.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The 2 is bytes per 16-bit sample. For example, a 3528-byte read at mono
                    // 44100 Hz sleeps 3528 * 1000000 / (2 * 1 * 44100) = 40000 µs, which is 40 ms.
                    TimeUnit.MICROSECONDS.sleep(size * 1_000_000L
                            / (2L * record.getChannelCount() * record.getSampleRate()));
                } catch (InterruptedException e) {
                    // The interrupt flag is set again for the reading thread, and the read still
                    // reports all size bytes.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Robolectric does not create a service for bindService: hand over FmService's binder.
        fm = Robolectric.buildService(FmService.class).create();
        // The binder is registered before FmLocalService is created, so any bind it makes to
        // FmService gets this in-process binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FmService.class), fm.get().onBind(null));
        local = Robolectric.buildService(FmLocalService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Delivers the headset broadcast (state 1 is plugged in) and anything create posted,
        // before the binder is taken.
        idle();
        binder = IFmLocalService.Stub.asInterface(local.get().onBind(new Intent()));
        callback = callback(events, print);
        return this;
    }

    /** Binds, registers the callback, initialises at 87.6 MHz and turns FM on. */
    public FmTestHost on() throws Exception {
        binder.registerFmStateListener(callback);
        // 8760 is in 10 kHz units: 8760 * 10 kHz = 87.6 MHz. Each call waits for its event, so
        // turnFmOn is sent only after onFmServiceReady has been logged.
        binder.initFmService(8760);
        await(() -> events.contains("onFmServiceReady"));
        binder.turnFmOn(8760);
        await(() -> events.contains("onFmTurnedOn"));
        return this;
    }

    public void stop() {
        local.destroy();
        fm.destroy();
        idle();
    }

    /**
     * A dynamic proxy implements the AIDL callback without a Stub. Every interface call becomes a
     * logged string: a no-argument call logs just its name, as in onFmTurnedOn, and a call with
     * arguments logs them after spaces.
     */
    public static IFmLocalServiceCallback callback(List<String> log, boolean print) {
        Binder binder = new Binder();
        return (IFmLocalServiceCallback) Proxy.newProxyInstance(
                IFmLocalServiceCallback.class.getClassLoader(),
                new Class<?>[] { IFmLocalServiceCallback.class }, (proxy, method, args) -> {
                    // equals, hashCode and toString go to one Binder created per callback.
                    // asBinder returns that same Binder every time, so the service always sees the
                    // same identity.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(binder, args);
                    }
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        event.append(' ').append(arg);
                    }
                    log.add(event.toString());
                    if (print) {
                        System.out.println("  event: " + event);
                    }
                    return null;
                });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, and its clock advance, alongside the service's threads. */
    public static void run(long millis) throws InterruptedException {
        // Works in 10 ms steps, rounded up. For example, run(25) takes t = 0, 10, 20, so the
        // looper clock moves 30 ms while this thread sleeps about as long, letting other threads
        // work.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s of wall time. It idles the main looper before each
        // check, so posted work can make the condition true. On timeout, the error lists every
        // event seen.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events: " + events);
            }
            Thread.sleep(5);
        }
    }

    public void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }
}
