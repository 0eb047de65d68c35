/*
 * Reads the night's ambient light, kept per 10 s bin by Recorder.fill (mean lux, -1 before the
 * first reading or without a sensor, plus the count of sharp changes in each bin). baseline is the
 * darkest level of the night; light clearly above it makes the episodes of lightEvents, except
 * one already on when the recording began (litAtStart). tv marks the minutes where the light
 * flickers while there is sound or talk that is not snoring, and joins them into strips.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.List;

/**
 * Luz ambiente y TV probable.
 *
 * Luz encendida: un bin de 10 s está al menos LIGHT_RISE lux y LIGHT_FACTOR veces por encima de
 * la oscuridad de referencia; un episodio son MIN_LIGHT_BINS bins seguidos o más.
 * TV: minuto con al menos FLICKER_CHG cambios bruscos de luz y, a la vez, TV_SOUND_SEC segundos
 * de sonido sin ronquido o algo de habla. Huecos de hasta TV_GAP minutos se rellenan y las tiras
 * de menos de MIN_TV_MIN minutos se descartan.
 */
public final class LightTv {
    private LightTv() {}

    public static final long BIN_MS = 10_000;      // bins de luz de Recorder.fill
    public static final int BINS_PER_MIN = 6;
    public static final double LIGHT_RISE = 10;    // lux por encima de la referencia
    public static final double LIGHT_FACTOR = 2;   // y al menos el doble de la referencia
    public static final int MIN_LIGHT_BINS = 3;    // 30 s: descarta destellos (faros, pantalla)
    public static final int FLICKER_CHG = 4;       // cambios bruscos por minuto: parpadeo de TV
    public static final int TV_SOUND_SEC = 15;     // segundos de sonido sin ronquido por minuto
    public static final int TV_GAP = 2;            // minutos sin señal que no cortan una tira
    public static final int MIN_TV_MIN = 3;        // duración mínima de una tira de TV

    /** Oscuridad de referencia: el bin más oscuro con lectura; NaN si no hay ninguna. */
    public static double baseline(int[] lux) {
        int min = -1;
        for (int v : lux) if (v >= 0 && (min < 0 || v < min)) min = v;
        return min < 0 ? Double.NaN : min;
    }

    static boolean lit(int v, double base) {
        return v >= 0 && v >= base + LIGHT_RISE && v >= base * LIGHT_FACTOR;
    }

    /** The first bin with a reading is already lit. */
    public static boolean litAtStart(int[] lux, double base) {
        if (Double.isNaN(base)) return false;
        for (int v : lux) if (v >= 0) return lit(v, base);
        return false;
    }

    /** Episodes of light as {start epoch ms, length ms}; one lit from the first reading is skipped. */
    public static List<long[]> lightEvents(long start, int[] lux, double base) {
        List<long[]> out = new ArrayList<>();
        if (Double.isNaN(base)) return out;
        int firstRead = 0;
        while (firstRead < lux.length && lux[firstRead] < 0) firstRead++;
        for (int i = firstRead; i < lux.length; ) {
            if (!lit(lux[i], base)) { i++; continue; }
            int end = i;
            while (end < lux.length && lit(lux[end], base)) end++;
            if (i > firstRead && end - i >= MIN_LIGHT_BINS)
                out.add(new long[]{start + i * BIN_MS, (end - i) * BIN_MS});
            i = end;
        }
        return out;
    }

    /**
     * Fills the per-minute tv mask and returns its strips as {start epoch ms, length ms}. Without
     * a light baseline there is no TV.
     */
    public static List<long[]> tv(long start, int L, int[] lux, int[] luxChg, double base,
                                  int[] sndSec, int[] snoreSec, int[] talkMin, boolean[] tv) {
        List<long[]> out = new ArrayList<>();
        if (Double.isNaN(base)) return out;
        for (int m = 0; m < L; m++) {
            int chg = 0;
            for (int b = m * BINS_PER_MIN; b < (m + 1) * BINS_PER_MIN; b++) chg += SleepEstimator.at(luxChg, b);
            // Snoring seconds are taken out of the sound, so a snorer next to a flickering light
            // is not TV.
            int voice = SleepEstimator.at(sndSec, m) - SleepEstimator.at(snoreSec, m);
            tv[m] = chg >= FLICKER_CHG && (voice >= TV_SOUND_SEC || SleepEstimator.at(talkMin, m) > 0);
        }
        for (int m = 0; m < L; ) {
            if (!tv[m]) { m++; continue; }
            // Extend the strip over gaps of up to TV_GAP minutes that lead to another TV minute.
            int end = m + 1;
            while (true) {
                int next = end;
                while (next < L && !tv[next] && next - end < TV_GAP) next++;
                if (next < L && tv[next]) { end = next + 1; continue; }
                break;
            }
            boolean keep = end - m >= MIN_TV_MIN;
            for (int k = m; k < end; k++) tv[k] = keep;
            if (keep) out.add(new long[]{start + m * 60_000L, (end - m) * 60_000L});
            m = end;
        }
        return out;
    }
}
