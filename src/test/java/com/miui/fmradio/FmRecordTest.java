/*
 * Checks recording both through the FmLocalService binder and on a bare FmRecorder. Binder tests
 * wait for onFmRecord events. The direct tests log FmRecorderListener calls as strings and compare
 * the whole sequence, which shows both what was reported and in what order.
 */
package com.miui.fmradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.miui.fmradio.recorder.FmRecordManager;
import com.miui.fmradio.recorder.FmRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FmRecordTest {
    private FmTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new FmTestHost().start(false).on();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void recordWritesMp3NamedFromStationAndNotifies() throws Exception {
        host.binder.startRecord();
        host.await(() -> host.events.stream().anyMatch(e -> e.startsWith("onFmRecordStarted ")));
        // The path is the text after the event name, taken from the last event just after the wait
        // matched it.
        String path = host.events.get(host.events.size() - 1).substring("onFmRecordStarted ".length());
        assertTrue(host.binder.isRecording());
        // Waits until recording time has built up, so the file is not checked before recording has
        // run.
        host.await(() -> host.local.get().getRecordingTimeInMillis() > 0);
        host.binder.stopRecord();
        host.awaitEvent("onFmRecordStop " + path);
        assertFalse(host.binder.isRecording());

        File file = new File(path);
        // Saved in the record folder, named from station 87.6 with an .mp3 suffix.
        assertEquals(FmRecordManager.RECORD_DIRECTORY_PATH, file.getParent());
        assertTrue(file.getName(), file.getName().startsWith("FM 87.6_") && path.endsWith(".mp3"));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        // An MPEG audio frame starts with 11 sync bits set.
        assertEquals(0xFF, head[0] & 0xFF);
        // Masking with 0xE0 keeps the top three bits of the second byte, the last three of the
        // eleven sync bits.
        assertEquals(0xE0, head[1] & 0xE0);

        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The saved notification is looked up by an id equal to this drawable resource id.
        Notification done = shadowOf(nm).getNotification(miuix.media.R.drawable.ic_clock_black_24dp);
        assertEquals("FM recording saved", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 new recording", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lowStorageReportsErrorAndRecordsNothing() throws Exception {
        // 1 << 20 = 1,048,576 total blocks, with 0 free and 0 available, so external storage
        // counts as full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        File dir = new File(FmRecordManager.RECORD_DIRECTORY_PATH);
        // Created first so both listings are arrays rather than null, and comparing them shows no
        // file was left.
        dir.mkdirs();
        String[] before = dir.list();
        host.binder.startRecord();
        host.awaitEvent("onFmRecordError 2 1");
        assertFalse(host.binder.isRecording());
        assertArrayEquals(before, dir.list());
    }

    private FmRecorder recorder(List<String> log) {
        // A bare recorder on the app context, with no service around it.
        FmRecorder recorder = new FmRecorder(host.app);
        recorder.setRecorderListener(new FmRecorder.FmRecorderListener() {
            @Override
            public void onRecordError(int what, int code) {
                log.add("error " + what + " " + code);
            }

            @Override
            public void onRecordStarted(String path) {
                log.add("started");
            }

            @Override
            public void onRecordStopped(String path) {
                log.add("stopped");
            }
        });
        return recorder;
    }

    @Test
    public void secondStartReportsErrorAndStopsTheFirst() {
        List<String> log = new ArrayList<>();
        FmRecorder recorder = recorder(log);
        String path = new File(host.app.getCacheDir(), "a.mp3").getPath();
        recorder.startRecord(5, path);
        // A second start on a running recorder reports error 0 1 and stops the first recording,
        // leaving nothing running.
        recorder.startRecord(5, path);
        assertEquals(List.of("started", "error 0 1", "stopped"), log);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void failedStartStopsTheStorageMonitor() {
        List<String> log = new ArrayList<>();
        FmRecorder recorder = recorder(log);
        // A folder can't be opened as the output file.
        recorder.startRecord(5, host.app.getCacheDir().getPath());
        assertEquals(List.of("error 0 1"), log);
        // After the failed start, an unmount of external storage adds nothing to the log, so the
        // failed start left no storage monitor reacting.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        FmTestHost.idle();
        assertEquals(List.of("error 0 1"), log);
        assertFalse(recorder.isRecording());
    }
}
