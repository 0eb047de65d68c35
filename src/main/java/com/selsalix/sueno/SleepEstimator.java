/*
 * Classifies each epoch of a night as sleep or wake from motion, sound and screen readings, then
 * derives onset, latency, wake after onset, awakenings and efficiency. estimate runs fixed stages
 * in order: a weighted score, a threshold with overrides, fragment removal, onset search, and
 * metrics between onset and the last sleep epoch. Each stage reads the sleep array that the
 * previous stage left. Sound and snore arrays that are null or shorter read as 0 through at.
 */
package com.selsalix.sueno;

import java.util.Arrays;

/**
 * SleepEstimator.
 *
 * Pipeline:
 * 1. movementScore[i] = motion[i] + 0.5 * sound[i] (or 1.5 * sound[i] without motion).
 * 2. SleepScore = weighted moving average over a window (weights W).
 * 3. Epoch is sleep when SleepScore ≤ T; 20 s or more of snoring with little motion forces sleep,
 *    and a flagged wake epoch is never sleep.
 * 4. Short sleep fragments after a long wake run are removed.
 * 5. Onset requires 10 consecutive sleep minutes; latency = onset.
 * 6. Last = the last sleep epoch; metrics are counted between onset and last.
 */
public final class SleepEstimator {

    /**
     * Weights span four epochs before the current one and two after it.
     */
    public static final double[] W = {0.15, 0.15, 0.20, 0.30, 1.00, 0.30, 0.20}; // tap idx 4 = minuto actual
    /**
     * An isolated movement score of 8 among zeros makes its own epoch wake (8 > 7), while the next
     * epoch scores only 0.30 × 8 = 2.4 and stays sleep.
     */
    public static final double T = 7.0;
    /**
     * Also serves as the number of consecutive sleep epochs needed for onset.
     */
    private static final int GAP_GUARD = 10;
    /** Sleep runs of at most this many epochs preceded by ≥ GAP_GUARD wake are removed. */
    private static final int MAX_FRAGMENT = 3;

    public static final class Result {
        public int sleepMin;
        public int waso;
        public int awakenings;
        public int latency;
        /**
         * -1 remains when no onset is found, and last then stays -1 as well.
         */
        public int onset = -1;
        public int last = -1;
        public double eff;
        public int inBed;
        public int[] sleep; // 1=sueño, 0=vigilia, dentro de la ventana
    }

    public static Result estimate(int[] motion, int[] sound, int[] snore, boolean useMotion) {
        return estimate(motion, sound, snore, useMotion, null);
    }

    /**
     * @param wake optional per-epoch flags; a flagged epoch is never sleep. Null keeps
     * every epoch eligible.
     */
    public static Result estimate(int[] motion, int[] sound, int[] snore, boolean useMotion,
                                  boolean[] wake) {
        // motion sets the epoch count and must be non-null.
        int n = motion.length;
        Result r = new Result();
        r.inBed = n;
        r.sleep = new int[n];

        // movementScore y SleepScore (peso 1.0 cae sobre el minuto actual i)
        double[] mv = new double[n];
        for (int i = 0; i < n; i++) {
            mv[i] = (useMotion ? motion[i] + 0.5 * at(sound, i)
                    : 1.5 * at(sound, i));
        }
        double[] score = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0;
            // k from -4 to 2 maps onto W indexes 0 to 6; neighbours outside the array are skipped,
            // so edge epochs get lower scores.
            for (int k = -4; k <= 2; k++) {
                int j = i + k;
                if (j < 0 || j >= n) continue;
                s += W[k + 4] * mv[j];
            }
            score[i] = s;
        }

        for (int i = 0; i < n; i++) {
            boolean sleep = score[i] <= T;
            // Snoring for 20 s or more with little motion counts as sleep regardless of the score.
            if (at(snore, i) >= 20 && at(motion, i) < 15) sleep = true;
            if (wake != null && i < wake.length && wake[i]) sleep = false;
            r.sleep[i] = sleep ? 1 : 0;
        }

        // Quitar brotes de sueño de ≤ MAX_FRAGMENT min precedidos por
        // ≥ GAP_GUARD min de vigilia.
        int run = 0;
        // run counts the wake epochs just before the current sleep run.
        for (int i = 0; i < n; i++) {
            if (r.sleep[i] == 0) { run++; continue; }
            int end = i;
            while (end < n && r.sleep[end] == 1) end++;
            // After 12 wake epochs, a 2-epoch sleep run is wiped and run grows to 14, so a
            // following short fragment is removed too.
            if (end - i <= MAX_FRAGMENT && run >= GAP_GUARD) {
                for (int j = i; j < end; j++) r.sleep[j] = 0;
                run += end - i; // el guarda sigue contando los minutos absorbidos
            } else run = 0;
            // Jumps to the last epoch of the run; the loop increment then lands on the next wake
            // epoch.
            i = end - 1;
        }

        // Inicio: primera época de una racha de ≥ GAP_GUARD min de sueño
        for (int i = 0; i + GAP_GUARD <= n; i++) {
            // Onset is the first index that begins 10 straight sleep epochs.
            boolean ok = true;
            for (int k = i; k < i + GAP_GUARD; k++) if (r.sleep[k] != 1) { ok = false; break; }
            if (ok) { r.onset = i; break; }
        }

        // With no onset every epoch becomes wake, latency equals n, and sleepMin, waso, awakenings
        // and eff stay 0.
        if (r.onset < 0) {
            Arrays.fill(r.sleep, 0);
            r.latency = n;
            r.eff = 0;
            return r;
        }
        for (int i = 0; i < r.onset; i++) r.sleep[i] = 0; // antes del inicio absoluto = vigilia
        // The search always stops by onset itself, because the onset epoch is sleep.
        for (int i = n - 1; i >= r.onset; i--) {
            if (r.sleep[i] == 1) { r.last = i; break; }
        }

        // Métricas
        int asleep = 0, waso = 0, awak = 0;
        int zeros = 0;
        for (int i = r.onset; i <= r.last; i++) {
            if (r.sleep[i] == 1) {
                asleep++;
                // Only a wake run of two or more epochs that ends in sleep counts as an awakening.
                // The pattern 1 0 0 1 0 1 gives waso 3 and 1 awakening.
                if (zeros >= 2) awak++;
                zeros = 0;
            } else {
                waso++;
                zeros++;
            }
        }
        r.sleepMin = asleep;
        r.awakenings = awak;
        r.waso = waso;
        r.latency = r.onset;
        // Efficiency divides by all n epochs, not by the onset-to-last span.
        r.eff = n == 0 ? 0 : (double) asleep / n;
        return r;
    }

    static int at(int[] a, int i) {
        // Returns 0 for a null array or an index past its end.
        return a == null || i >= a.length ? 0 : a[i];
    }
}
