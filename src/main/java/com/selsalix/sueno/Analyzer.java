/*
 * Turns one recorded night into the Summary the screen shows. It first builds per-minute arrays of
 * snore seconds, talk seconds, TV minutes, sound without snoring and screen wakefulness. Those
 * arrays feed SleepEstimator, whose result is also written back into n.sleep. Later steps read
 * that array, so they must run after it. The light events are trimmed against the TV strips before
 * they are counted. After that, notifications, no-disturb time, an hourly timeline, battery, a
 * low-motion flag, the Score result and the hints are filled in. The Night is changed as well:
 * n.sleep, n.sum, and whatever NotifAgg.markWakes sets.
 */
package com.selsalix.sueno;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;

/**
 * Orquestador de análisis: arma el encabezado, conteos de eventos, la máscara
 * de TV, el estimador de sueño, conciliación y notificaciones, y devuelve un
 * Summary con todo lo que muestra la UI. La lógica pesada vive en las clases
 * delegadas (Score, NotifAgg, LightTv, SleepEstimator); aquí queda el
 * pegamento y los conteos.
 */
public final class Analyzer {
    private Analyzer() {}

    /**
     * goal is copied into goalMin and passed to Score, so it is in minutes. tz is used only to
     * line the hourly timeline up with local hours.
     */
    public static Summary analyze(Night n, int goal, ZoneId tz) {
        // Every per-minute array has length L. An instant t falls in minute (t - n.start) / 60000,
        // and indexes outside 0..L-1 are skipped everywhere below.
        int L = n.minutes();
        int[] snoreSec = new int[L];
        Summary s = new Summary();
        s.start = n.start; s.end = n.end; s.inBed = L; s.goalMin = goal;

        // Conteos de eventos y segundos de ronquido por minuto
        for (Night.Ev ev : n.events) {
            switch (ev.type) {
                case Night.LOUD -> s.loud++;
                case Night.PAUSE -> s.pauses++;
                case Night.SNORE -> {
                    s.snoreEpisodes++;
                    // One step per started second of the event, with durations under 1 s counted
                    // as 1 s. For example, d=2500 visits ev.t, +1000 and +2000, which is 3
                    // seconds. Seconds that cross a minute boundary go to the next minute, and
                    // each minute is capped at 60.
                    for (long t = ev.t; t < ev.t + Math.max(ev.d, 1000); t += 1000) {
                        int m = (int) ((t - n.start) / 60000);
                        if (m >= 0 && m < L && snoreSec[m] < 60) snoreSec[m]++;
                    }
                }
                default -> {}
            }
        }
        int sn = 0;
        for (int x : snoreSec) sn += x;
        // Total snore seconds are turned into minutes with float rounding. For example, 90 s gives
        // 1.5, which rounds to 2.
        s.snoreMin = Math.round(sn / 60f);

        // Conversación por minuto (referencia para la TV)
        int[] talkMin = new int[L];
        for (Night.Ev ev : n.events) {
            if (!Night.TALK.equals(ev.type)) continue;
            for (long t = ev.t; t < ev.t + Math.max(ev.d, 1000); t += 1000) {
                int m = (int) ((t - n.start) / 60000);
                if (m >= 0 && m < L && talkMin[m] < 60) talkMin[m]++;
            }
        }

        // Línea base de luz (solo con sensor)
        double luxBase = n.lightAvail ? LightTv.baseline(n.lux) : Double.NaN;
        // Light counts as available only if the sensor reported data and a baseline could be
        // found. Without it, luxBase is -1; otherwise it is rounded to one decimal (3.46 becomes
        // 3.5).
        s.lightAvail = n.lightAvail && !Double.isNaN(luxBase);
        s.luxBase = Double.isNaN(luxBase) ? -1 : Math.round(luxBase * 10) / 10.0;
        s.litAtStart = LightTv.litAtStart(n.lux, luxBase);
        s.lightEvents.addAll(LightTv.lightEvents(n.start, n.lux, luxBase));

        // TV estimada (máscara por minuto + tiras para la tarjeta)
        boolean[] tv = new boolean[L];
        // LightTv.tv fills the tv mask in place and returns the strips. Each strip is read below
        // as [start ms, length ms].
        s.tv.addAll(LightTv.tv(n.start, L, n.lux, n.luxChg, luxBase, n.sndSec,
                snoreSec, talkMin, tv));

        // Conciliación luz-TV: se descarta la luz cuyo rango se solapa con
        // un episodio probable de TV
        for (Iterator<long[]> it = s.lightEvents.iterator(); it.hasNext(); ) {
            long[] le = it.next();
            boolean conTV = false;
            for (long[] t : s.tv) {
                // Overlap test on half-open ranges. A light event of 1000..2000 and a TV strip of
                // 2000..3000 only touch (2000 > 2000 is false), so the light event is kept.
                if (le[0] < t[0] + t[1] && le[0] + le[1] > t[0]) { conTV = true; break; }
            }
            if (conTV) it.remove();
        }

        // Sonido por minuto sin el ronquido; los minutos con TV cuentan como silencio
        int[] sndEff = new int[L];
        // Snore seconds are subtracted so that snoring does not read as wake noise, and the result
        // is clamped at 0. TV minutes are forced to silence.
        for (int i = 0; i < L; i++)
            sndEff[i] = tv[i] ? 0 : Math.max(0, SleepEstimator.at(n.sndSec, i) - snoreSec[i]);

        // Sesiones de pantalla encendida que no vinieron de una notificación
        // y duraron al menos 15 s marcan vigilia; abierta = hasta el final de la noche
        boolean[] screenWake = new boolean[L];
        for (long[] ss : n.screens) {
            // A negative end means the session never closed, so it runs to n.end.
            long e = ss[1] >= 0 ? ss[1] : n.end;
            // Any non-zero ss[2] means the session came from a notification, and it is skipped. So
            // is any session shorter than 15 s.
            if (ss[2] != 0 || e - ss[0] < 15_000) continue;
            // Only minutes hit by a 30 s sample are marked. A session from 0:50 to 1:10 marks
            // minute 0 only, because the next sample at 1:20 is already past the end.
            for (long t = ss[0]; t < e; t += 30_000) {
                int m = (int) ((t - n.start) / 60000);
                if (m >= 0 && m < L) screenWake[m] = true;
            }
        }

        // The estimator sees sound with snoring and TV removed, plus the screen mask. Its
        // per-minute sleep array is stored in n.sleep, which the TV total below reads.
        SleepEstimator.Result sl = SleepEstimator.estimate(
                n.movSec, sndEff, snoreSec, n.moveAvail, screenWake);
        n.sleep = sl.sleep;
        s.sleepMin = sl.sleepMin; s.latency = sl.latency; s.waso = sl.waso;
        s.awakenings = sl.awakenings; s.eff = sl.eff;
        // Sleep minutes become epoch times, with no onset (negative) falling back to n.end. wakeT
        // is the end of the last sleep minute, capped at n.end.
        s.onsetT = sl.onset >= 0 ? n.start + sl.onset * 60000L : n.end;
        s.wakeT = sl.last >= 0 ? Math.min(n.end, n.start + (sl.last + 1) * 60000L) : n.end;

        // Conciliación de la conversación: la que cae en minutos de TV no se cuenta
        s.talk = 0;
        for (Night.Ev ev : n.events) {
            if (!Night.TALK.equals(ev.type)) continue;
            int m = (int) ((ev.t - n.start) / 60000);
            if (m >= 0 && m < L && tv[m]) continue;
            s.talk++;
        }

        // Totales de tarjetas y métricas
        for (int i = 0; i < L; i++) {
            if (tv[i]) {
                s.tvMin++;
                if (n.sleep[i] == 1) s.tvAsleepMin++;
            }
        }
        // aper counts light events that start after sleep onset, and only it goes to Score.
        int aper = 0;
        for (long[] e : s.lightEvents) {
            s.lightOn++; s.lightMin += (int) Math.round(e[1] / 60000d);
            // lightPw counts the light events for which both NotifAgg checks hold. It is added to
            // possibleWakes for the score.
            boolean asleep = NotifAgg.asleepBefore(n, e[0]);
            if (sl.onset >= 0 && e[0] >= s.onsetT) aper++;   // cuenta para el score
            if (asleep && NotifAgg.reacted(n, e[0])) s.lightPw++;
        }

        // Sesiones de pantalla encendida: cuántas fueron por una notificación
        // y cuánto duraron en total (abiertas hasta el final de la noche)
        for (long[] ss : n.screens) {
            s.screenOn++;
            if (ss[2] == 1) s.screenByNotif++;
            long e = ss[1] >= 0 ? ss[1] : n.end;
            // Each session is rounded on its own, so many sessions under 30 s add nothing to
            // screenMin.
            s.screenMin += (int) Math.round((e - ss[0]) / 60000d);
        }

        // Notificaciones desde la perspectiva del sueño
        NotifAgg.markWakes(n);
        for (Night.Notif nt : n.notifs) {
            s.notifs++;
            if (nt.snd) s.notifSnd++;
            if (nt.vib) s.notifVib++;
            if (nt.lit) s.notifLit++;
            if (nt.sup) s.notifSup++;
            if (nt.pw) s.possibleWakes++;
        }
        s.apps.addAll(NotifAgg.byApp(n.notifs));

        // Minutos cubiertos por "No molestar"
        s.dndMin = dndMinutes(n);

        // Timeline por hora, desde la hora en punto del inicio
        ZonedDateTime h = Instant.ofEpochMilli(n.start).atZone(tz)
                .withMinute(0).withSecond(0).withNano(0);
        // The max forces at least one row even when end equals start.
        while (h.toInstant().toEpochMilli() < Math.max(n.end, n.start + 1)) {   // siempre ≥1 casilla, aun con end=start
            long a = h.toInstant().toEpochMilli();
            // The hour length comes from the zone, so a daylight-saving change can give a row
            // longer or shorter than 60 min, or repeat an hour label.
            long b = h.plusHours(1).toInstant().toEpochMilli();
            int[] row = {h.getHour(), 0, 0, 0, 0, 0, 0, 0};
            for (Night.Ev ev : n.events) {
                if (ev.t < a || ev.t >= b) continue;
                // La conversación en minutos de TV no se cuenta
                if (Night.TALK.equals(ev.type)) {
                    int mTV = (int) ((ev.t - n.start) / 60000);
                    if (mTV >= 0 && mTV < L && tv[mTV]) continue;
                }
                // Every type other than snore, talk and loud, including pause, falls into column
                // 4.
                int k = Night.SNORE.equals(ev.type) ? 1 : Night.TALK.equals(ev.type) ? 2
                        : Night.LOUD.equals(ev.type) ? 3 : 4;
                row[k]++;
            }
            for (Night.Notif nt : n.notifs) if (nt.t >= a && nt.t < b) row[5]++;
            for (long[] e : s.lightEvents) if (e[0] >= a && e[0] < b) row[6]++;
            for (long[] ss : n.screens) if (ss[0] >= a && ss[0] < b) row[7]++;
            s.perHour.add(row);
            h = h.plusHours(1);
        }

        // Consumo de batería estimado del rango
        if (n.battStart >= 0 && n.battEnd >= 0 && !n.charging) {
            s.battUsed = Math.max(0, n.battStart - n.battEnd);
        }

        // Bandera: casi nada de movimiento (¿teléfono en la mesita?)
        int movTot = 0;
        for (int x : n.movSec) movTot += x;
        // Set only with movement data, under 15 movement seconds in total, and at least 120
        // minutes in bed.
        s.lowMotion = n.moveAvail && movTot < 15 && L >= 120;

        // Puntaje y hallazgos
        Score.Result sc = Score.compute(s.sleepMin, goal, s.eff, s.latency, s.awakenings,
                s.snoreMin, s.loud, aper, s.tvAsleepMin,
                s.possibleWakes + s.lightPw, sl.onset >= 0);
        s.score = sc.total;
        s.parts.addAll(sc.parts);
        // hints reads the filled summary, including the light, TV and no-disturb totals, so it
        // runs last.
        hints(n, s);

        n.sum = s;
        return s;
    }

    /** Minutos cubiertos por "no molestar" dentro del rango (intervalos [t,1=on]). */
    static int dndMinutes(Night n) {
        // Each dnd entry is [time, state] and holds until the next entry's time, with the last one
        // holding until n.end. The entries are read in list order. Ranges are clamped to the
        // night. With entries [start-10 min, 1] and [start+60 min, 0], and the night ending at
        // start+120 min, 60 min are counted. Partial minutes are truncated.
        if (n.dnd.isEmpty()) return -1;
        long ms = 0;
        for (int i = 0; i < n.dnd.size(); i++) {
            long from = Math.max(n.dnd.get(i)[0], n.start);
            long to = i + 1 < n.dnd.size() ? n.dnd.get(i + 1)[0] : n.end;
            if (n.dnd.get(i)[1] == 1 && to > from) ms += Math.min(to, n.end) - from;
        }
        return (int) (ms / 60000);
    }

    /** Hallazgos/sugerencias concretas sobre la propia sesión. Pide Summary
     *  ya rellenado (conteos, puntaje, eventos). */
    static void hints(Night n, Summary s) {
        if (n.interrupted) s.hints.add("La sesión se cortó antes de tiempo (Android cerró la app). Se guardó hasta el último punto de control. Quita las restricciones de batería a SueñoScope.");
        if (!n.moveAvail) s.hints.add("No hubo datos del acelerómetro: el sueño se estimó solo con el sonido (menos preciso).");
        if (s.lowMotion) s.hints.add("Casi no se detectó movimiento. Si el teléfono estaba en la mesita y no sobre el colchón, la eficiencia puede salir más alta de lo real.");
        if (n.calNoisy) s.hints.add("Hubo ruido durante la calibración (primeros 30 s); los umbrales pueden haber quedado algo altos.");
        // Fires on a drift of 4 dB or more in either direction. A missing (NaN) floor reading
        // skips it.
        if (!Double.isNaN(n.floorDb) && !Double.isNaN(n.floorEndDb) && Math.abs(n.floorEndDb - n.floorDb) >= 4)
            s.hints.add("El ruido de fondo cambió " + Math.round(n.floorEndDb - n.floorDb) + " dB durante la noche (¿ventilador o aire acondicionado?). SueñoScope se reajustó solo.");
        if (s.lightAvail) {
            boolean ceros = true;
            for (int lx : n.lux) if (lx > 0) { ceros = false; break; }
            // An all-zero reading with 360 or fewer samples is not treated as covered, and falls
            // through to the luxBase check instead.
            if (ceros && n.lux.length > 360)
                s.hints.add("El sensor de luz marcó 0 toda la noche: ¿el teléfono estaba boca abajo o tapado? Para medir la luz debe quedar boca arriba y destapado.");
            else if (s.luxBase > 5)
                s.hints.add("Tu cuarto no quedó del todo oscuro (≈" + Math.round(s.luxBase) + " lux en el momento más oscuro). Cortinas opacas o tapar luces LED ayudan a dormir mejor.");
        }
        if (s.lightOn > 0) s.hints.add("La luz se encendió " + s.lightOn + (s.lightOn == 1 ? " vez" : " veces")
                + " (" + Fmt.hm(s.lightMin) + ")."
                + (s.lightPw > 0 ? " Pareció despertarte " + s.lightPw + (s.lightPw == 1 ? " vez." : " veces.") : ""));
        if (s.tvMin > 0) s.hints.add("Probable TV encendida " + Fmt.hm(s.tvMin)
                + (s.tvAsleepMin > 0 ? ", " + Fmt.hm(s.tvAsleepMin) + " mientras dormías" : "")
                + ". Prueba el temporizador de apagado (sleep timer) del televisor.");
        int interrump = 0;
        for (Night.Notif nt : n.notifs) if (nt.snd || nt.vib || nt.lit) interrump++;
        // Warns only when no-disturb covered less than half the in-bed minutes, with a minimum of
        // 1. For example, 480 in bed gives a threshold of 240. A dndMin of -1 (no data) always
        // passes.
        if (interrump > 0 && s.dndMin < Math.max(1, s.inBed / 2))
            s.hints.add(interrump + (interrump == 1 ? " notificación sonó, vibró o encendió la pantalla" : " notificaciones sonaron, vibraron o encendieron la pantalla")
                    + " sin «No molestar». Un horario de descanso lo evitaría.");
    }
}
