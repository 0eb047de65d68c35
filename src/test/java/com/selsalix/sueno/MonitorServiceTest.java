/*
 * Runs MonitorService under Robolectric on a seeded 16 kHz audio stream built by sound(), and
 * checks the nights it saves. feed() installs the AudioRecord source. When the stream runs out,
 * the source snapshots the checkpoint file, releases a latch and returns an error. Each test calls
 * start(), drives sensors, notifications, broadcasts or the looper clock, then calls stop().
 * stop() waits on the latch before destroying the service, so the whole stream has been read.
 * Assertions read the saved night and summary back through Store.
 */
package com.selsalix.sueno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Released by the audio thread when the stream is exhausted; stop() waits on it.
     */
    private final CountDownLatch fed = new CountDownLatch(1);
    private final TimeZone tz = TimeZone.getDefault();
    /**
     * Volatile because the audio thread writes it and the test thread reads it.
     */
    private volatile String cpAtEnd;   // checkpoint as the audio thread left it
    /**
     * Read by sound() on the audio thread; set only before start().
     */
    private boolean hiss;

    /**
     * Restores the AudioRecord source and the default time zone, both global, since stopsAtTime
     * changes the zone.
     */
    @After public void tearDown() { ShadowAudioRecord.clearSource(); TimeZone.setDefault(tz); }

    /** Sample i of the synthetic night: quiet noise, a 0.5 s white-noise bang at 40 s and 1 s 150 Hz
     *  snores every 3.5 s from 60 s to 180 s (with hiss, a 6 kHz tone past the first 512 samples of
     *  each 1600-sample frame). */
    short sound(long i, Random r) {
        // s is the time in seconds at 16000 samples per second; background noise is uniform in
        // -30..30.
        double s = i / 16000.0, v = r.nextInt(61) - 30;
        // The bang replaces the noise with uniform values in -20000..20000 for 8000 samples
        // starting at sample 640,000.
        if (s >= 40 && s < 40.5) v = r.nextInt(40001) - 20000;
        // k counts 3.5 s periods since 60 s; its fractional part times 3.5 is the time into the
        // current period, so the first second of each period snores. For example, s = 64 gives 0.5
        // s in, which snores, and s = 65 gives 1.5 s in, which is quiet.
        double k = (s - 60) / 3.5;
        if (s >= 60 && s < 180 && (k - Math.floor(k)) * 3.5 < 1)
            v += 8000 * Math.sin(2 * Math.PI * 150 * s)
                    + (hiss && i % 1600 >= 512 ? 6000 * Math.sin(2 * Math.PI * 6000 * s) : 0);
        // At most 30 + 8000 + 6000 = 14030 in size, within the short range.
        return (short) v;
    }

    /** Feeds secs of the night to the service's AudioRecord, then an error that ends its audio thread. */
    void feed(int secs) {
        // Samples in the stream; for example, 240 s gives 3,840,000.
        long total = secs * 16000L;
        // The fixed seed makes every run's audio identical, so event times and counts can be
        // asserted exactly.
        Random r = new Random(1);
        // A one-element array lets the anonymous source advance the position.
        long[] pos = {0};
        ShadowAudioRecord.setSourceProvider(ar -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                if (pos[0] >= total) {
                    // The checkpoint is read at the end of the stream, before the service is
                    // destroyed; any read failure leaves null.
                    try { cpAtEnd = Store.read(Store.checkpoint(app)); } catch (Exception e) { cpAtEnd = null; }
                    // Counted down on the first read past the end; a later countDown on a latch
                    // already at zero does nothing.
                    fed.countDown();
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                // The last read may be short: it returns only the samples left.
                int k = (int) Math.min(n, total - pos[0]);
                for (int i = 0; i < k; i++) a[off + i] = sound(pos[0]++, r);
                return k;
            }
        });
    }

    ServiceController<MonitorService> start(int secs) {
        feed(secs);
        // feed() runs first so the source is in place before the service reads audio; flags 0 and
        // start id 1 make an ordinary start.
        return Robolectric.buildService(MonitorService.class, new Intent()).create().startCommand(0, 1);
    }

    /** Waits for the audio to run out, then stops the service as the user would. */
    void stop(ServiceController<MonitorService> sc) throws Exception {
        // The 60-second bound turns a stuck audio thread into a failure instead of a hang.
        assertTrue(fed.await(60, TimeUnit.SECONDS));
        sc.destroy();
        // Destroying the service clears both static fields.
        assertFalse(MonitorService.running);
        assertNull(MonitorService.rec);
    }

    /** A sensor event ms after the start, stamped in elapsed-realtime ns like the device's. */
    void sense(SensorManager sm, Sensor s, long t0, long ms, float... v) {
        // The stamp is t0 + ms in nanoseconds; for example, t0 0 and ms 500 give 500,000,000.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(v).setTimestamp((t0 + ms) * 1_000_000L).build(), s);
    }

    @Test public void recordsNight() throws Exception {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(light);
        ServiceController<MonitorService> sc = start(240);
        // t0 is read right after the start, so sensor stamps line up with the night's beginning.
        long start = MonitorService.rec.n.start, t0 = SystemClock.elapsedRealtime();
        // phone at rest (jitter 0.01) through the motion calibration, shaken from 200 s into second 203
        for (long ms = 0; ms < 240_000; ms += 500)
            sense(sm, acc, t0, ms, (ms / 500 % 2) * (ms >= 200_000 && ms < 203_000 ? 3f : 0.01f), 0, 9.81f);
        // One light reading of 3, one second in, which the summary reports as its baseline.
        sense(sm, light, t0, 1000, 3);
        stop(sc);

        List<Summary> all = Store.summaries(app);
        assertEquals(1, all.size());
        Summary s = all.get(0);
        // the night runs to its last audio frame
        assertEquals(start, s.start);
        assertEquals(start + 240_000, s.end);
        Night n = Store.night(app, start);
        List<String> types = new ArrayList<>();
        for (Night.Ev e : n.events) types.add(e.type);
        // The bang at 40 s is the loud event, and the snores from 60 s form one snore event
        // starting at 60 s.
        assertEquals(List.of("loud", "snore"), types);
        assertEquals(start + 60_000, n.events.get(1).t);
        assertEquals(1, s.loud);
        assertEquals(1, s.snoreEpisodes);
        // Snoring from 60 s to 180 s spans two minutes.
        assertEquals(2, s.snoreMin);
        assertTrue(n.moveAvail);
        // Minute 3 (180 to 239 s) holds the shaking from 200 s into second 203, counted as 4
        // seconds.
        assertEquals(4, n.movSec[3]);
        // One burst starting at second 200 and lasting 4 seconds.
        assertArrayEquals(new int[]{200, 4}, n.moveBursts.get(0));
        assertTrue(s.lightAvail);
        assertEquals(3.0, s.luxBase, 0);
    }

    @Test public void notifsAndDnd() throws Exception {
        // start(0) feeds no audio, so the stream ends at once and only side inputs fill the night.
        ServiceController<MonitorService> sc = start(0);
        NotifListener nl = Robolectric.buildService(NotifListener.class).create().get();
        Notification nf = new Notification.Builder(app, "c").setContentTitle("hola").build();
        // A notification posted to the listener while the service runs is recorded under its
        // package.
        nl.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                Process.myUid(), 0, nf, Process.myUserHandle(), null, System.currentTimeMillis()), null);
        // The filter change is stored as one dnd entry whose second element is 1.
        nl.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        stop(sc);

        Summary s = Store.summaries(app).get(0);
        Night n = Store.night(app, s.start);
        assertEquals(1, n.notifs.size());
        assertEquals("com.example.chat", n.notifs.get(0).pkg);
        assertEquals(1, n.dnd.size());
        assertEquals(1, n.dnd.get(0)[1]);
        assertEquals(1, s.notifs);
    }

    @Test public void clipPerEvent() throws Exception {
        // 90 s covers the bang at 40 s and the snores from 60 s, giving two events and two clips.
        ServiceController<MonitorService> sc = start(90);
        stop(sc);

        Night n = Store.night(app, Store.summaries(app).get(0).start);
        assertEquals(2, n.events.size());
        assertEquals(2, Store.clipDir(app).list().length);
        for (Night.Ev e : n.events) {
            // Each event names its WAV file in the clip directory.
            byte[] b = Files.readAllBytes(new File(Store.clipDir(app), e.clip).toPath());
            ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(b, 0, 4));
            assertEquals("WAVE", new String(b, 8, 4));
            // The sample-rate field at byte 24 reads 8000 Hz.
            assertEquals(8000, h.getInt(24));
            // The data size at byte 40 equals the bytes after the 44-byte header.
            assertEquals(b.length - 44, h.getInt(40));
            // the loud bang's clip is its own 0.5 s, at 8000 Hz 16 bit
            if (e.type.equals("loud")) assertEquals(8000, h.getInt(40));
        }
    }

    @Test public void burstCentroidFromPeakSpectrum() throws Exception {
        // the hiss puts the snores' zero-crossing estimate far above 800 Hz, but not the spectrum
        // of the first 512 samples that FrameAnalyzer.centroid reads
        hiss = true;
        // Set before start so sound() mixes the 6 kHz tone into the snores from the first read.
        ServiceController<MonitorService> sc = start(90);
        stop(sc);
        Night n = Store.night(app, Store.summaries(app).get(0).start);
        assertEquals(2, n.events.size());
        // With the hiss, the second event is still classed as a snore.
        assertEquals("snore", n.events.get(1).type);
    }

    @Test public void stopsAtTime() throws Exception {
        // a fixed zone keeps a daylight-saving change out of the next two hours
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Two hours ahead, but the formatted time drops the seconds, so the stop falls up to a
        // minute before the two-hour mark.
        LocalTime t = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault())
                .toLocalTime().plusHours(2);
        Store.saveSettings(app, new JSONObject().put("autoMode", "time")
                .put("autoTime", String.format("%02d:%02d", t.getHour(), t.getMinute())));
        ServiceController<MonitorService> sc = start(0);
        // Idling 118 minutes runs every delayed message due in that span, and the service must not
        // have stopped itself yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(118));
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        // Two more minutes pass the configured time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        stop(sc);   // the system destroys a service that stopped itself
        // The night is saved even though the service stopped on its own.
        assertEquals(1, Store.summaries(app).size());
    }

    @Test public void autoStopAtAlarmClock() throws Exception {
        // autoMode "alarm" is the default
        app.getSystemService(AlarmManager.class).setAlarmClock(
                new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 1_800_000, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarma"), PendingIntent.FLAG_IMMUTABLE));
        ServiceController<MonitorService> sc = start(0);
        // The alarm is 30 minutes out, so after 29 minutes the service is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        stop(sc);
    }

    @Test public void sideInputsAndCheckpoint() throws Exception {
        // Sticky and sent before start, so the level 80 of 100 is available as the night's
        // starting battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ServiceController<MonitorService> sc = start(65);
        Recorder r = MonitorService.rec;
        long start = r.n.start;
        sc.startCommand(0, 2);   // a second start keeps the night being recorded
        assertSame(r, MonitorService.rec);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The replacing sticky intent at 70 % on AC power gives the end level and marks the night
        // as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 70).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Idling delivers the pending broadcasts to the service's receivers.
        shadowOf(Looper.getMainLooper()).idle();
        stop(sc);

        // after a minute of audio (600 frames) the night so far was checkpointed; the stop deletes it
        assertNotNull(cpAtEnd);
        // Frame 599 starts at 599 × 100 ms = 59,900 ms, and the last 5 s of audio write no later
        // checkpoint.
        assertEquals(start + 59_900, Night.fromJson(new JSONObject(cpAtEnd)).end);
        assertFalse(Store.checkpoint(app).exists());
        Night n = Store.night(app, start);
        assertEquals(80, n.battStart);
        assertEquals(70, n.battEnd);
        assertTrue(n.charging);
        // Screen on then off gives one interval whose end is not before its start.
        assertEquals(1, n.screens.size());
        assertTrue(n.screens.get(0)[1] >= n.screens.get(0)[0]);
    }
}
