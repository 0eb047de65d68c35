/*
 * Checks MotionDetector alone and through Recorder: the calibration that must finish before motion
 * counts, the way higher sensitivity lowers the threshold, and how a set of moving seconds is
 * split into bursts. Accelerometer input is generated at 5 Hz, alternating in sign each sample, so
 * the vector swings by a fixed amount.
 */
package com.selsalix.sueno;

import static org.junit.Assert.*;

import java.util.BitSet;
import java.util.List;
import org.junit.Test;

public class MotionDetectorTest {
    /**
     * A fixed start time keeps the sign pattern in feed() the same on every run.
     */
    static final long T0 = 1_700_000_000_000L;

    /** Samples at 5 Hz from second a to b; a shake swings the vector by 3 m/s², a still phone by 0.01. */
    static void feed(Recorder r, int a, int b, boolean shake) {
        for (long t = T0 + a * 1000L; t < T0 + b * 1000L; t += 200) {
            // x and z both move by d, so consecutive samples differ by 2d on two axes.
            float d = shake ? ((t / 200) % 2 == 0 ? 3f : -3f) : ((t / 200) % 2 == 0 ? 0.01f : -0.01f);
            r.accel(t, d, 0.02f, 9.81f + d);
        }
    }

    @Test public void shakeAfterCalibrationBecomesMovement() {
        Recorder r = new Recorder(T0, 15, 7, 3, 0, false, 16000);
        feed(r, 0, 90, false);
        feed(r, 90, 94, true);
        feed(r, 94, 150, false);
        // Closing the night at 150 s gives three minute slots.
        Night n = r.fill(T0 + 150_000);
        assertTrue(n.moveAvail);
        assertArrayEquals(new int[]{0, 5, 0}, n.movSec); // the step back to rest at 94 s moves too
        assertEquals(1, n.moveBursts.size());
        // One run from second 90 lasting 5 seconds: shaking through 93, plus the step back at 94.
        assertArrayEquals(new int[]{90, 5}, n.moveBursts.get(0));
        assertTrue(n.moveThr > n.moveNoise);
    }

    @Test public void calibrationAndSensitivity() {
        MotionDetector m = new MotionDetector(T0, 3);
        // Ten seconds of hard shaking leave the detector uncalibrated: no active seconds and a NaN
        // threshold.
        for (long t = T0; t < T0 + 10_000; t += 200) m.sample(t, (t / 200) % 2 == 0 ? 5f : -5f, 0, 9.8f);
        assertFalse(m.done());
        assertTrue(m.active.isEmpty());
        assertTrue(Double.isNaN(m.threshold()));
        Recorder r = new Recorder(T0, 15, 7, 3, 0, false, 16000);
        feed(r, 0, 20, false);
        // Through Recorder, 20 s of stillness is not enough calibration either, so movement is
        // unavailable.
        assertFalse(r.fill(T0 + 20_000).moveAvail);

        double[] thr = new double[6];
        for (int s = 1; s <= 5; s++) {
            MotionDetector d = new MotionDetector(T0, s);
            // 31 s of the repeating 0, 0.05, 0.1 pattern completes calibration at each sensitivity
            // from 1 to 5.
            for (long t = T0; t <= T0 + 31_000; t += 200) d.sample(t, (t / 200) % 3 * 0.05f, 0, 9.8f);
            assertTrue(d.done());
            thr[s] = d.threshold();
        }
        // Each higher sensitivity gives a strictly lower threshold.
        for (int s = 2; s <= 5; s++) assertTrue(thr[s] < thr[s - 1]);
    }

    @Test public void burstsAtTheEdges() {
        BitSet b = new BitSet();
        assertTrue(MotionDetector.bursts(b).isEmpty());
        // A run at index 0, a single bit, and a run ending at the highest set bit; each comes back
        // as {first, length}.
        b.set(0, 2); b.set(5); b.set(9, 12);
        List<int[]> runs = MotionDetector.bursts(b);
        assertEquals(3, runs.size());
        assertArrayEquals(new int[]{0, 2}, runs.get(0));
        assertArrayEquals(new int[]{5, 1}, runs.get(1));
        assertArrayEquals(new int[]{9, 3}, runs.get(2));
    }
}
