/*
 * Turns accelerometer samples into seconds of movement. The first CAL_MS of samples measure the
 * phone's resting noise, the sound channel's Calibration twin; once that is over, done is true and
 * the noise and threshold are fixed. After it, a sample whose change from the previous sample is
 * above the threshold marks its second since the night's start in active. bursts turns those
 * seconds into runs.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Detector de movimiento del acelerómetro.
 *
 * Movimiento = |a(t) - a(t-1)|, el cambio del vector de aceleración entre dos muestras (la
 * gravedad se cancela). CALIBRACIÓN: durante los primeros CAL_MS (y al menos CAL_MIN muestras)
 * el ruido es el P90 de esos cambios. Umbral = max(ruido · NOISE_MULT, MIN_THR) · SENS[moveSens],
 * así una sensibilidad mayor da un umbral menor.
 */
public final class MotionDetector {
    public static final long CAL_MS = 30_000;      // 30 s, como la calibración del sonido
    public static final int CAL_MIN = 20;          // muestras mínimas para calibrar
    public static final double NOISE_MULT = 3;     // el umbral queda sobre el ruido en reposo
    public static final double MIN_THR = 0.05;     // m/s²: piso del umbral con un sensor sin ruido
    /** Factor del umbral por sensibilidad 1..5. */
    static final double[] SENS = {2.0, 1.5, 1.0, 0.75, 0.5};

    /** Bit i = el segundo i desde el inicio tuvo movimiento. */
    public final BitSet active = new BitSet();
    private final long start;
    private final double sens;
    private final List<Double> cal = new ArrayList<>();
    private long first = -1;
    private float px, py, pz;
    private boolean have, done;
    private double noise = Double.NaN, thr = Double.NaN;

    public MotionDetector(long start, int moveSens) {
        this.start = start;
        this.sens = SENS[moveSens - 1];
    }

    public boolean done() { return done; }
    /** NaN hasta que termina la calibración. */
    public double threshold() { return thr; }
    public double noise() { return noise; }

    public void sample(long t, float x, float y, float z) {
        if (first < 0) first = t;
        // The first sample has nothing to compare with; it only sets the previous vector.
        double d = have ? Math.sqrt((x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz)) : -1;
        px = x; py = y; pz = z; have = true;
        if (d < 0) return;
        if (!done) {
            cal.add(d);
            if (t - first >= CAL_MS && cal.size() >= CAL_MIN) {
                double[] c = new double[cal.size()];
                for (int i = 0; i < c.length; i++) c[i] = cal.get(i);
                Arrays.sort(c);
                noise = Calibration.pct(c, 90);
                thr = Math.max(noise * NOISE_MULT, MIN_THR) * sens;
                done = true;
                cal.clear();
            }
            return;
        }
        if (d > thr) active.set((int) Math.max(0, (t - start) / 1000L));
    }

    /** Runs of consecutive set seconds as {offset s, length s}, in order. */
    public static List<int[]> bursts(BitSet bs) {
        List<int[]> out = new ArrayList<>();
        for (int i = bs.nextSetBit(0); i >= 0; ) {
            int end = bs.nextClearBit(i);
            out.add(new int[]{i, end - i});
            i = bs.nextSetBit(end);
        }
        return out;
    }
}
