/*
 * Records one night while it runs in the foreground: 100 ms microphone frames go through one
 * FrameAnalyzer into the Recorder on their own thread, stamped by their position from the start;
 * accelerometer and light events, screen on/off and battery plugging arrive on the main thread.
 * Every minute of audio the night so far is checkpointed to Store.checkpoint. A confirmed sound
 * event is saved as a WAV clip cut from a ring of the recent samples. The night ends with the
 * service, stopped by the user or by the automatic stop: the recorder is finished, the night
 * analysed and saved, and the checkpoint deleted.
 */
package com.selsalix.sueno;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.ZoneId;

/** Servicio en primer plano (micrófono) que graba la noche en curso. */
public class MonitorService extends Service implements SensorEventListener {
    /** The night being recorded, or null; NotifListener and MainActivity read it from other threads. */
    static volatile Recorder rec;
    static volatile boolean running;

    static final int FS = 16000, FRAME = 1600;          // 100 ms: 10 frames por segundo
    static final int CHECKPOINT_FRAMES = 600;           // un minuto de audio
    /**
     * Seconds of audio kept for clips: the longest wait before SoundDetector confirms an event is
     * a pause of up to EP_GAP closed by the next burst, or a loud burst held for LOUD_WAIT.
     */
    static final int RING_SEC = 60;
    static final String CHANNEL = "monitor";

    private final Handler h = new Handler(Looper.getMainLooper());
    private final short[] ring = new short[RING_SEC * FS];
    private long written;                               // samples written into the ring so far
    private long start, bootEpoch;
    private volatile int frames;
    private volatile double centroid;                   // of the open burst's peak frame
    private volatile boolean reading;
    private Thread audio;
    private SensorManager sm;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            Recorder r = rec;
            if (r == null) return;
            if (Intent.ACTION_BATTERY_CHANGED.equals(i.getAction())) battery(i);
            else r.screen(System.currentTimeMillis(), Intent.ACTION_SCREEN_ON.equals(i.getAction()));
        }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) return START_NOT_STICKY;
        start = System.currentTimeMillis();
        bootEpoch = start - SystemClock.elapsedRealtime();
        Recorder r = new Recorder(start, Store.loudRel(this), 7, Store.moveSens(this),
                Store.offset(this), Store.saver(this), FS);
        r.det.setSpectrum(() -> centroid);
        r.setHook(this::clip);
        rec = r;
        running = true;

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Monitoreo", NotificationManager.IMPORTANCE_LOW));
        Notification nf = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.app_name)).setContentText("Registrando la noche")
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startForeground(1, nf, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(1, nf);

        r.n.battStart = battery(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, f);
        sm = getSystemService(SensorManager.class);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT}) {
            Sensor s = sm.getDefaultSensor(type);
            if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
        }

        reading = true;
        audio = new Thread(this::record, "audio");
        audio.start();

        long stopAt = autoStop();
        if (stopAt > 0) h.postDelayed(this::stopSelf, Math.max(0, stopAt - System.currentTimeMillis()));
        return START_NOT_STICKY;
    }

    /** Epoch ms of the automatic stop by Store.autoMode, or 0 for none. */
    long autoStop() {
        switch (Store.autoMode(this)) {
            case "alarm": {
                AlarmManager.AlarmClockInfo a = getSystemService(AlarmManager.class).getNextAlarmClock();
                return a == null ? 0 : a.getTriggerTime();
            }
            case "time": {
                String[] hm = Store.autoTime(this).split(":");
                return Fmt.nextAt(System.currentTimeMillis(), Integer.parseInt(hm[0]),
                        Integer.parseInt(hm[1]), ZoneId.systemDefault());
            }
            default: return 0;
        }
    }

    /** Battery percent from a battery broadcast (-1 without one); marks the night as charging when plugged. */
    private int battery(Intent b) {
        if (b == null) return -1;
        if (b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 && rec != null) rec.n.charging = true;
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level < 0 ? -1 : level * 100 / scale;
    }

    /** Audio thread: reads whole frames until the service stops or the microphone fails. */
    private void record() {
        int min = AudioRecord.getMinBufferSize(FS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, FS, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 2 * 4));
        FrameAnalyzer fa = new FrameAnalyzer(FS);
        short[] buf = new short[FRAME];
        try {
            ar.startRecording();
            while (reading) {
                for (int got = 0; got < FRAME; ) {
                    int n = ar.read(buf, got, FRAME - got);
                    if (n <= 0) return;
                    got += n;
                }
                for (short v : buf) ring[(int) (written++ % ring.length)] = v;
                long t = start + frames * 100L;
                fa.analyze(buf, FRAME);
                Recorder r = rec;
                if (r.audio(t, fa.db, fa.low, fa.zcr)) centroid = FrameAnalyzer.centroid(buf, FRAME, FS);
                frames++;
                if (frames % CHECKPOINT_FRAMES == 0) Store.write(Store.checkpoint(this), r.fill(t).toJson().toString());
            }
        } catch (Exception ignored) {
            // A failed microphone or checkpoint write ends the audio; the night is still saved on stop.
        } finally {
            ar.release();
        }
    }

    /** Writes the event's audio from the ring as a WAV clip, named in ev.clip. */
    private void clip(Night.Ev ev) {
        long from = Math.max((ev.t - start) * FS / 1000, Math.max(0, written - ring.length));
        long to = Math.min((ev.t + ev.d - start) * FS / 1000, written);
        if (to <= from) return;
        short[] pcm = new short[(int) (to - from)];
        for (int i = 0; i < pcm.length; i++) pcm[i] = ring[(int) ((from + i) % ring.length)];
        String name = "clip_" + ev.t + "_" + ev.type + ".wav";
        try {
            ClipWav.write(new File(Store.clipDir(this), name), pcm, pcm.length, FS);
            ev.clip = name;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        Recorder r = rec;
        if (r == null) return;
        long t = bootEpoch + e.timestamp / 1_000_000L;
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) r.accel(t, e.values[0], e.values[1], e.values[2]);
        else r.lux(t, e.values[0]);
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

    @Override
    public void onDestroy() {
        Recorder r = rec;
        if (r != null) {
            h.removeCallbacksAndMessages(null);
            reading = false;
            try { audio.join(); } catch (InterruptedException ignored) { }
            sm.unregisterListener(this);
            unregisterReceiver(receiver);
            // Frames are stamped by position, so the end never cuts off one already recorded.
            Night n = r.finish(Math.max(System.currentTimeMillis(), start + frames * 100L));
            n.battEnd = battery(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
            Analyzer.analyze(n, Store.goal(this), ZoneId.systemDefault());
            Store.saveNight(this, n);
            Store.checkpoint(this).delete();
            rec = null;
            running = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }
}
