/*
 * Turns a stream of per-frame dB levels into a noise floor that later levels are measured against.
 * The first 300 frames fill a buffer, and once it is full the initial floor and spread are fixed
 * and done becomes true. Before that, rel returns 0. After that, add groups frames into one-second
 * averages and feeds them to addSecond. addSecond keeps a 5-minute ring and moves the floor once
 * per minute.
 */
package com.selsalix.sueno;

import java.util.Arrays;

/**
 * Estimador del piso de ruido adaptativo a partir de frames de loudness (dB).
 *
 * CALIBRACIÓN (primeros 300 frames): el piso inicial es el P25 de los frames
 * capturados. rel(x) = x - floor.
 *
 * ADAPTACIÓN: tras la calibración se promedian los frames de a 10 (un valor
 * por segundo) en una ventana de 5 min. Cada 60 s se toma el P25 de la ventana:
 *   - Subida: si supera (floor + 3), el piso sube como mucho 2 dB (tope +10
 *     sobre el piso inicial).
 *   - Baja: si cae por debajo de (floor - 1), el piso baja hasta ese valor
 *     (tope -8 bajo el piso inicial).
 *
 * Spread P90-P10 de la calibración: si es > 12 dB, el "silencio" ya traía
 * ruido. Se expone vía noisy().
 */
public final class Calibration {
    public static final int CAL_FRAMES = 300;   // 30 s
    public static final int RING_SEC = 300;     // ventana de adaptación: 5 min

    /**
     * Holds only the calibration frames, and is not written again once done is true.
     */
    private final double[] cal = new double[CAL_FRAMES];
    private int count;
    private double initFloor = Double.NaN;
    private double floor = Double.NaN;
    private double spread;
    private boolean done;
    /**
     * Running sum and count of the frames in the current second. Both are reset every 10 frames.
     */
    private double secSum; private int secFrames;    // promedio por segundo
    /**
     * A circular buffer. ringPos is the next slot and ringN is how many slots hold data, at most
     * RING_SEC.
     */
    private final double[] ring = new double[RING_SEC];   // avg por segundo
    private int ringPos, ringN, secsSinceAdapt;

    public boolean done() { return done; }
    public int calibratedFrames() { return count; }
    public double floor() { return floor; }
    public double initialFloor() { return initFloor; }
    public double spread() { return spread; }
    /** true si el rango P90-P10 durante la calibración superó 12 dB. */
    public boolean noisy() { return done && spread > 12; }
    /** dB relativos al piso de ruido (0 = silencio). */
    public double rel(double db) { return done ? db - floor : 0; }

    public void add(double db) {
        // The branch stops taking frames at exactly CAL_FRAMES because done is set at that point,
        // so cal never overflows.
        if (!done) {
            cal[count++] = db;
            if (count == CAL_FRAMES) {
                double[] c = Arrays.copyOf(cal, count);
                Arrays.sort(c);
                floor = initFloor = pct(c, 25);
                spread = pct(c, 90) - pct(c, 10);
                done = true;
            }
            return;
        }
        secSum += db;
        // A partial second left when input stops is never averaged.
        if (++secFrames == 10) { addSecond(secSum / 10); secSum = 0; secFrames = 0; }
    }

    /** Avg de 1 s ya calculado (se llama cada 10 frames desde add() post-calibración). */
    void addSecond(double avg) {
        ring[ringPos] = avg;
        ringPos = (ringPos + 1) % RING_SEC;
        if (ringN < RING_SEC) ringN++;
        // Adaptation happens only on every 60th second.
        if (++secsSinceAdapt < 60) return;
        secsSinceAdapt = 0;
        // The ring is filled from slot 0, so its first ringN entries are always the valid ones,
        // whether or not it has wrapped.
        double[] c = Arrays.copyOf(ring, ringN);
        Arrays.sort(c);
        double p25 = pct(c, 25);
        // Start with floor = initFloor = 40. A value of 45 (> 43) raises the floor by min(2, 5),
        // to 42. A value of 37 (< 39) drops it to max(37, 32) = 37. Values from 39 to 43 leave it
        // unchanged.
        if (p25 < floor - 1)
            floor = Math.max(p25, initFloor - 8);          // se calmó: baja
        else if (p25 > floor + 3)
            floor = Math.min(floor + Math.min(2, p25 - floor), initFloor + 10);   // sube
    }

    /**
     * Needs ascending input and p from 0 to 100, and interpolates linearly between neighbours. For
     * 300 values at p=25, r=74.75, giving c[74] + 0.75·(c[75] - c[74]).
     */
    public static double pct(double[] sortedAsc, double p) {
        if (sortedAsc.length == 0) return Double.NaN;
        double r = (p / 100) * (sortedAsc.length - 1);
        int lo = (int) Math.floor(r), hi = (int) Math.ceil(r);
        return sortedAsc[lo] + (sortedAsc[hi] - sortedAsc[lo]) * (r - lo);
    }

    /** Suma el segundo argumento al primero; NaN si no es positivo. */
    public static double estimated(double avgNewest, int calibratedFrames) {
        return calibratedFrames <= 0 ? Double.NaN : avgNewest + calibratedFrames;
    }
}
