/*
 * Gathers sound, motion, light, screen, notification and do-not-disturb readings into one Night
 * while recording runs, then turns them into the night's summary arrays. Audio frames feed
 * Calibration first; only after it reports done are levels stored per minute and forwarded to
 * SoundDetector, whose confirmed events come back through onConfirm to an optional ClipHook. Every
 * mutator and reader is synchronized on the instance, while the live fields are volatile for
 * lock-free display. finish closes any open screen period and then calls fill, which copies the
 * buffers into n.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Hub for the sensor streams: feeds detectors, keeps the night timeline, and
 * optionally hands confirmed events to a {@link ClipHook}.
 */
public final class Recorder implements SoundDetector.Listener {

    /** Handed each event the sound detector confirms. */
    public interface ClipHook { void onEvent(Night.Ev event); }

    /**
     * The night being built; its settings are set in the constructor, and its per-minute and
     * per-10 s arrays are replaced only in fill.
     */
    public final Night n = new Night();
    public final Calibration cal = new Calibration();

    public final SoundDetector det;
    public final MotionDetector mot;
    /**
     * Bit i marks second i since n.start as having at least one frame at or above actRel.
     */
    private final BitSet snd = new BitSet();
    /**
     * Peak relative level per minute, grown on demand.
     */
    private int[] sndMax = new int[16];
    /**
     * Per-10 s light bins: running sum and count for the mean, plus the count of sharp changes.
     * The three arrays are always resized together.
     */
    private double[] luxSum = new double[64];
    private int[] luxN = new int[64], chg = new int[64];
    /**
     * -1 means no light reading yet, so the first reading is never counted as a change.
     */
    private double lastLux = -1;

    // Latest readings, for live display.
    public volatile double liveDb, liveRel, liveLux = -1;
    /** time of the last change to the motion detector's active set */
    public volatile long lastMoveT;
    /**
     * onConfirm reads this once into a local, so a concurrent setHook(null) can't clear it between
     * the check and the call.
     */
    private volatile ClipHook hook;

    public Recorder(long start, int loudRel, int actRel, int moveSens, int floorOffset, boolean saver, int fs) {
        n.start = start;
        n.loudRel = loudRel; n.actRel = actRel; n.moveSens = moveSens;
        n.offset = floorOffset; n.saver = saver; n.fs = fs;
        det = new SoundDetector(actRel, loudRel, fs, this);
        mot = new MotionDetector(start, moveSens);
    }

    public void setHook(ClipHook h) { hook = h; }

    @Override
    public void onConfirm(Night.Ev ev) {
        ClipHook h = hook;
        if (h != null) h.onEvent(ev);
    }

    /**
     * Index counted from n.start and clamped at 0, so readings stamped before the start fall into
     * the first slot.
     */
    int minute(long t) { return (int) Math.max(0, (t - n.start) / 60000L); }
    int sec(long t) { return (int) Math.max(0, (t - n.start) / 1000L); }

    /** Returns false until calibration is done; afterwards the detector's result for this frame. */
    public synchronized boolean audio(long t, double db, double low, double zcr) {
        liveDb = db;
        cal.add(db);
        if (!cal.done()) return false;
        double rel = cal.rel(db);
        liveRel = rel;
        int m = minute(t);
        // Growth at least doubles and also covers m after a long gap; for example, length 16 and m
        // 40 give 41.
        if (m >= sndMax.length) sndMax = Arrays.copyOf(sndMax, Math.max(m + 1, sndMax.length * 2));
        // Stored peaks are rounded and clamped to 0..60, so 72.4 stores 60 and -3 stores 0.
        int v = (int) Math.round(Math.max(0, Math.min(60, rel)));
        if (v > sndMax[m]) sndMax[m] = v;
        if (rel >= n.actRel) snd.set(sec(t));
        return det.frame(t, rel, low, zcr);
    }

    public synchronized void accel(long t, float x, float y, float z) {
        n.moveAvail = true;
        // Any change in cardinality, up or down, updates lastMoveT.
        int before = mot.active.cardinality();
        mot.sample(t, x, y, z);
        // Any change to the active set counts as fresh motion.
        if (mot.active.cardinality() != before) lastMoveT = t;
    }

    /** Ambient light, averaged per 10 s bin; sharp changes are counted per bin. */
    public synchronized void lux(long t, float lx) {
        n.lightAvail = true;
        liveLux = lx;
        int bin = (int) Math.max(0, (t - n.start) / LightTv.BIN_MS);
        if (bin >= luxN.length) {
            int cap = Math.max(bin + 1, luxN.length * 2);
            luxSum = Arrays.copyOf(luxSum, cap); luxN = Arrays.copyOf(luxN, cap); chg = Arrays.copyOf(chg, cap);
        }
        // A change is a jump of at least 20% of the previous reading, with a floor of 1. From 50,
        // a move to 60 counts and a move to 59 does not. The change is counted in the new
        // reading's bin.
        if (lastLux >= 0 && Math.abs(lx - lastLux) >= Math.max(1, lastLux * 0.2)) chg[bin]++;
        luxSum[bin] += lx; luxN[bin]++; lastLux = lx;
    }

    /** Screen on/off transitions; an on-period is {start, end (-1 while on), lit by notification}. */
    public synchronized void screen(long t, boolean screenOn) {
        long[] last = n.screens.isEmpty() ? null : n.screens.get(n.screens.size() - 1);
        if (screenOn) {
            if (last != null && last[1] < 0) return; // already on
            // did any notification land moments before the panel lit?
            boolean woke = false;
            // Walks the notifications newest first and stops at the first one more than 3000
            // before t. Any at or before t inside that window are marked lit.
            for (int i = n.notifs.size() - 1; i >= 0; i--) {
                Night.Notif q = n.notifs.get(i);
                if (t - q.t > 3_000) break;
                if (t >= q.t) { q.lit = woke = true; }
            }
            // The third element is 1 when a notification came just before the wake-up, else 0.
            n.screens.add(new long[]{t, -1, woke ? 1 : 0});
        } else if (last != null && last[1] < 0) {
            last[1] = t;
        }
    }

    public synchronized Night.Notif notif(long t, String pkg, String app, boolean snd, boolean vib, boolean sup) {
        Night.Notif q = new Night.Notif(t, pkg, app, snd, vib, sup);
        n.notifs.add(q);
        return q;
    }

    public synchronized void dnd(long t, boolean on) {
        // A repeat of the current state is ignored, so entries alternate; the first entry may be
        // either on or off.
        if (!n.dnd.isEmpty() && (n.dnd.get(n.dnd.size() - 1)[1] == 1) == on) return;
        n.dnd.add(new long[]{t, on ? 1 : 0});
    }

    public synchronized int eventCount() { return det.events.size(); }
    public synchronized int notifCount() { return n.notifs.size(); }

    /** Total active motion seconds so far. */
    public synchronized int moveSeconds() { return mot.active.cardinality(); }

    /** Copies the collected data into the night's per-minute and per-10 s arrays. */
    public synchronized Night fill(long end) {
        // end is clamped to start, so the minute and bin counts are at least 1.
        n.end = Math.max(end, n.start);
        int mins = (int) ((n.end - n.start) / 60_000) + 1;
        n.sndMax = new int[mins]; n.sndSec = new int[mins]; n.movSec = new int[mins];
        // Copies only minutes both arrays hold; minutes with no audio stay 0.
        for (int i = 0; i < mins && i < sndMax.length; i++) n.sndMax[i] = sndMax[i];
        count(snd, n.sndSec);
        count(mot.active, n.movSec);
        n.moveBursts.clear(); n.moveBursts.addAll(MotionDetector.bursts(mot.active));
        n.events.clear(); n.events.addAll(det.events);
        n.floorDb = cal.initialFloor();
        n.floorEndDb = cal.floor();
        n.calSpread = cal.spread();
        n.calNoisy = cal.noisy();
        // Motion counts as available only if a sample arrived and the motion detector reports
        // done.
        n.moveAvail = n.moveAvail && mot.done();
        n.moveThr = mot.threshold();
        n.moveNoise = mot.noise();
        int nl = (int) ((n.end - n.start) / LightTv.BIN_MS) + 1;
        n.lux = new int[nl]; n.luxChg = new int[nl];
        // Empty bins repeat the last mean, bins before the first reading stay -1, and with no
        // light readings every bin is -1. Means are capped at 100000.
        int carry = -1;
        for (int i = 0; i < nl; i++) {
            if (i < luxN.length && luxN[i] > 0) carry = (int) Math.round(Math.min(100000, luxSum[i] / luxN[i]));
            n.lux[i] = n.lightAvail ? carry : -1;
            n.luxChg[i] = i < chg.length ? chg[i] : 0;
        }
        return n;
    }

    /**
     * Counts set seconds into minute buckets (second 125 goes to minute 2); seconds past the end
     * of dst are dropped.
     */
    static void count(BitSet bs, int[] dst) {
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1))
            if (i / 60 < dst.length) dst[i / 60]++;
    }

    public synchronized Night finish(long end) {
        // The detector is finished before fill, so events it closes at end are included in the
        // copy.
        det.finish(end);
        if (!n.screens.isEmpty() && n.screens.get(n.screens.size() - 1)[1] < 0)
            n.screens.get(n.screens.size() - 1)[1] = end;
        return fill(end);
    }

    /** Snapshot of the events so far, without closing the night. */
    public synchronized List<Night.Ev> events() {
        return new ArrayList<>(det.events);
    }
}
