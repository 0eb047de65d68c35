/*
 * Groups per-frame loudness readings into bursts and classifies each closed burst as snore, talk
 * or loud noise. Confirmed events go both to the events list and to the listener. frame() expects
 * increasing timestamps: it first expires pending waits, then updates the open burst, which closes
 * after four quiet frames or MAX_BURST and passes through endBurst() into classify(). Snore-like
 * bursts collect in a three-entry candidate window until their start intervals look periodic,
 * which opens an episode that later bursts extend and whose silent gaps become pauses. finish()
 * flushes whatever is still open at session end.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.List;

/**
 * Motor de detección de eventos sonoros.
 *
 * Recibe estadísticas ya calculadas de cada fotograma de audio (energía
 * relativa, proporción de graves, cruces por cero y hora) y decide, al
 * cerrar cada ráfaga, si fue ronquido, habla o un ruido fuerte aislado.
 * Los ronquidos se confirman cuando tres ráfagas seguidas tienen un
 * periodo regular; dentro de un episodio de ronquido se registran las
 * pausas silenciosas largas.
 */
public final class SoundDetector {

    // Tope de duración de una ráfaga, pausa mínima, hueco máximo dentro de un episodio y espera para ruidos fuertes.
    public static final long MAX_BURST = 30_000, PAUSE_MIN = 10_000, EP_GAP = 45_000, LOUD_WAIT = 10_000;
    // Hueco máximo para sumar una ráfaga de habla al evento de habla anterior.
    public static final long TALK_MERGE = 2_000;

    /** Acceso al espectro de la ráfaga para calcular su centroide. */
    public interface Spectrum { double centroid(); }

    /** Umbrales relativos de actividad y de ruido fuerte, y frecuencia de muestreo. */
    final int actRel, loudRel, fs;
    /**
     * May be null, in which case confirm() only appends to events.
     */
    private final Listener out;

    public interface Listener {
        /** Se dispara cada vez que se confirma un evento (ronquido, pausa, habla o ruido fuerte). */
        void onConfirm(Night.Ev e);
    }

    // --- Estado del evento actual (ráfaga abierta) ---
    private boolean inBurst, rising;
    /**
     * bStart is the time of the burst's first active frame and bLast the time of its latest active
     * frame; quiet frames never move bLast.
     */
    private long bStart, bLast;
    /**
     * quiet counts consecutive frames below actRel since the last active one and resets on every
     * active frame.
     */
    private int frames, quiet, aboveLoud, syll;
    private double peak, sumLow, sumZcr, eMax, eMin;
    private Spectrum spec;
    // --- Ruido fuerte a la espera de saber si forma parte de un ronquido ---
    private Night.Ev pendingLoud;
    // --- Episodio de ronquido actualmente abierto y el fin de su última ráfaga ---
    private Night.Ev episode;
    /**
     * End time of the newest burst in the episode; pause length and episode expiry are both
     * measured from it.
     */
    private long epEnd;
    // --- Habla: último evento; las ráfagas cercanas (TALK_MERGE) se le suman ---
    private Night.Ev talk;
    // --- Ventana deslizante de candidatos a ronquido para detectar periodicidad ---
    private final List<long[]> cand = new ArrayList<>();

    /** Eventos confirmados en esta sesión, en orden de confirmación. */
    public final List<Night.Ev> events = new ArrayList<>();

    public SoundDetector(int actRel, int loudRel, int fs, Listener out) {
        this.actRel = actRel; this.loudRel = loudRel; this.fs = fs; this.out = out;
    }

    public void setSpectrum(Spectrum s) { this.spec = s; }

    public boolean snoring() { return episode != null; }

    /**
     * Procesa UN fotograma ya medido. Devuelve true si este fotograma es un pico nuevo dentro de la ráfaga abierta.
     */
    public boolean frame(long now, double rel, double zLow, double zc) {
        // Expiring waits first means a pending loud noise or a stale episode is settled before
        // this frame can start or extend a burst.
        timeouts(now);
        boolean isPk = false;
        if (rel >= actRel) {
            if (!inBurst) {
                inBurst = true; bStart = now; frames = 0; aboveLoud = 0;
                // peak starts far below any reading, so the first frame of every burst becomes its
                // peak and returns true.
                peak = -1e9; sumLow = 0; sumZcr = 0; syll = 1; rising = true; eMax = eMin = rel;
            }
            bLast = now; quiet = 0;
        } else if (inBurst) quiet++;
        if (inBurst) {
            // Only active frames feed the low-band and zero-crossing sums, so trailing quiet
            // frames do not dilute the averages; peak, loud count and syllables still see every
            // frame of the burst.
            if (rel >= actRel) { frames++; sumLow += zLow; sumZcr += zc; }
            if (rel > peak) { peak = rel; isPk = true; }
            if (rel >= loudRel) aboveLoud++;
            // Conteo de sílabas por histéresis: un valle de energía seguido de una subida de más de 3 dB marca el inicio de una nueva.
            if (rising) { if (rel > eMax) eMax = rel; else if (rel < eMax - 3) { rising = false; eMin = rel; } }
            else if (rel < eMin) eMin = rel; else if (rel > eMin + 3) { rising = true; syll++; eMax = rel; }
            // La ráfaga cierra tras 4 fotogramas de silencio o al llegar a MAX_BURST.
            if (quiet >= 4 || (now - bStart) >= MAX_BURST) endBurst();
        } else if (episode != null && rel > gapMax) gapMax = rel;
        return isPk;
    }

    /** Energía máxima medida en el silencio desde la última ráfaga de un episodio de ronquido. */
    private double gapMax;

    /** Vence esperas: confirma el ruido fuerte pendiente, cierra el episodio de ronquido sin actividad y descarta candidatos viejos. */
    private void timeouts(long now) {
        // A pending loud noise is confirmed once LOUD_WAIT has passed after its end with no
        // episode absorbing it, e.g. t 1000 and d 500 confirm on the first frame after 11500.
        if (pendingLoud != null && now > pendingLoud.t + pendingLoud.d + LOUD_WAIT) { confirm(pendingLoud); pendingLoud = null; }
        // The episode was already confirmed when it opened, so it is closed silently.
        if (episode != null && now - epEnd > EP_GAP) episode = null;
        while (!cand.isEmpty() && now - cand.get(0)[1] > EP_GAP) cand.remove(0);
    }

    /**
     * Cierra la ráfaga actual y la clasifica. Se llama desde frame() y también al final de la sesión (finish()) para cerrar lo que quede abierto.
     */
    private void endBurst() {
        inBurst = false;
        // Guards the averages below against division by zero.
        if (frames == 0) frames = 1;
        // Duration runs from the first active frame to 100 ms past the last, e.g. bStart 5000 and
        // bLast 5800 give dur 900 and end 5900.
        long dur = bLast - bStart + 100;
        double lowRatio = sumLow / frames, zc = sumZcr / frames;
        // Without a spectrum, the centroid is estimated from the mean zero-crossing rate, e.g. zc
        // 0.05 at fs 16000 gives 400.
        double cMean = spec != null ? spec.centroid() : zc * fs / 2;
        classify(bStart, bStart + dur, dur, peak, lowRatio, cMean, aboveLoud, syll);
    }

    /**
     * Clasifica una ráfaga cerrada como ronquido, habla o ruido fuerte. También registra las pausas dentro de un episodio de ronquido y promueve candidatos periódicos a episodio.
     */
    void classify(long start, long end, long dur, double pk, double lowRatio,
                  double cMean, int aboveLoud, int syll) {
        // A snore-like burst lasts 0.3–4 s, is at least 55 % low band and has a centroid under
        // 800.
        boolean pattern = dur >= 300 && dur <= 4000 && lowRatio >= 0.55 && cMean < 800;
        // Loud means at least three frames at or above loudRel, or a peak 10 units above it.
        boolean loudLv = aboveLoud >= 3 || pk >= loudRel + 10;
        // Habla: ráfaga larga, con pocos graves, centroide en banda de voz y al menos dos sílabas.
        boolean talkLv = dur >= 600 && lowRatio < 0.55 && cMean >= 250 && cMean <= 3500 && syll >= 2;

        if (episode != null) {
            long pause = start - epEnd;
            // A pause is recorded from epEnd with the gap as its length when the gap is 10–45 s,
            // the gap stayed below actRel and the burst ending it peaks within 3 units of loudRel.
            if (pause >= PAUSE_MIN && pause <= EP_GAP && gapMax < actRel && pk >= loudRel - 3)
                confirm(new Night.Ev(Night.PAUSE, epEnd, pause, (int) Math.round(pk)));
        }
        // Reset so the next silent gap is measured from scratch.
        gapMax = -1e9;

        if (pattern) {
            // A snore-like burst within EP_GAP of the episode's last burst extends it without a
            // new notification.
            if (episode != null && start - epEnd <= EP_GAP) {
                // Mismo episodio continuado: se extiende.
                episode.d = end - episode.t; episode.cycles++;
                episode.peak = Math.max(episode.peak, (int) Math.round(pk)); epEnd = end;
                return;
            }
            // Each candidate holds start, end and rounded peak; the window keeps the newest three.
            cand.add(new long[]{start, end, Math.round(pk)});
            while (cand.size() > 3) cand.remove(0);
            if (cand.size() == 3) {
                long iv1 = cand.get(1)[0] - cand.get(0)[0], iv2 = cand.get(2)[0] - cand.get(1)[0];
                // Periodicidad: intervalos de 1,5 a 8 s y parecidos entre sí (el mayor no supera 1,8 veces el menor).
                if (iv1 >= 1500 && iv1 <= 8000 && iv2 >= 1500 && iv2 <= 8000 && Math.max(iv1, iv2) <= 1.8 * Math.min(iv1, iv2)) {
                    long t0 = cand.get(0)[0]; int pk2 = 0;
                    for (long[] c : cand) pk2 = (int) Math.max(pk2, c[2]);
                    // The episode spans from the first candidate's start to the third's end and
                    // takes the highest of the three peaks.
                    episode = new Night.Ev(Night.SNORE, t0, cand.get(2)[1] - t0, pk2); episode.cycles = 3;
                    epEnd = cand.get(2)[1]; cand.clear();
                    // A pending loud noise that started no earlier than 1 s before the episode is
                    // treated as part of it and dropped.
                    if (pendingLoud != null && pendingLoud.t >= episode.t - 1000) pendingLoud = null;
                    confirm(episode);
                    return;
                }
            }
            // Un candidato fuerte queda pendiente: se confirma como ruido aislado si no llega a formar un episodio de ronquido.
            if (loudLv && pendingLoud == null) pendingLoud = new Night.Ev(Night.LOUD, start, dur, (int) Math.round(pk));
            // Snore-like bursts never fall through to the talk or immediate-loud checks, even when
            // no episode forms.
            return;
        }

        if (talkLv) {
            // A talk burst starting within 2000 ms of the previous talk event's end extends it in
            // place, and the listener is not called again.
            if (talk != null && start - (talk.t + talk.d) <= TALK_MERGE) {
                talk.d = end - talk.t; talk.peak = Math.max(talk.peak, (int) Math.round(pk));
            } else confirm(talk = new Night.Ev(Night.TALK, start, dur, (int) Math.round(pk)));
            return;
        }
        // A loud burst that is neither snore-like nor talk is confirmed at once, without
        // LOUD_WAIT.
        if (loudLv) confirm(new Night.Ev(Night.LOUD, start, dur, (int) Math.round(pk)));
    }

    /** Agrega un evento confirmado a la lista de la sesión y avisa al listener. */
    private void confirm(Night.Ev e) { events.add(e); if (out != null) out.onConfirm(e); }

    /** Cierre de sesión: confirma lo que haya quedado abierto (la ráfaga en curso o el ruido fuerte pendiente). */
    public void finish(long now) {
        // Closes the open burst as if it ended at its last active frame, classifying it normally.
        if (inBurst) { quiet = 0; endBurst(); }
        if (pendingLoud != null) { confirm(pendingLoud); pendingLoud = null; }
        // The open episode is dropped without a further event, since it was confirmed when it
        // opened.
        episode = null;
    }
}
