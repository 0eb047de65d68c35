/*
 * Computes a 0–100 sleep score from six capped parts: duration 35, efficiency 25, continuity 15,
 * latency 10, environment 10 and interruptions 5. It returns each part with a label and a Spanish
 * detail line so the report can explain the number. compute adds the parts in a fixed order, and
 * the total is the sum of their already-rounded points, clamped and rounded again. The short
 * overload passes zero light episodes and zero TV minutes. When asleep is false, continuity,
 * latency, environment and interruptions all score 0.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.List;

/**
 * Score — sleep quality score (0–100).
 * Returns a breakdown so the UI can explain the number.
 */
public final class Score {

    public static final class Part {
        public String key, label, detail;
        public double pts; // points earned, clamped to [0, max] and rounded to one decimal
        public int max;

        Part(String key, String label, double pts, int max, String detail) {
            this.key = key;
            this.label = label;
            // Points are clamped to [0, max] and then rounded to a tenth: 17.46 with a max of 25
            // becomes 17.5, and -3 becomes 0.
            this.pts = Math.round(Math.max(0, Math.min(max, pts)) * 10) / 10.0;
            this.max = max;
            this.detail = detail;
        }
    }

    public static final class Result {
        public int total;
        /**
         * The parts keep the order compute adds them in, which the report lists as is.
         */
        public final List<Part> parts = new ArrayList<>();
    }

    private Score() {}

    public static Result compute(int inBed, int goalSleep, double eff, int latency, int awakenings,
                                 int snoreMin, int loudEvents, int possibleWakes, boolean asleep) {
        // Light episodes and TV minutes are passed as 0, so Ambiente loses nothing for them.
        return compute(inBed, goalSleep, eff, latency, awakenings, snoreMin, loudEvents,
                0, 0, possibleWakes, asleep);
    }

    /**
     * Full overload adding light and TV aggregates:
     *  - {@code lightOnSegments}: distinct lights-on episodes inside the night.
     *  - {@code tvMin}: minutes of probable TV.
     * Both only reduce the Ambiente part.
     */
    public static Result compute(int inBed, int goalSleep, double eff, int latency, int awakenings,
                                 int snoreMin, int loudEvents, int lightOnSegments, int tvMin,
                                 int possibleWakes, boolean asleep) {
        Result r = new Result();
        // The goal is floored at 60 minutes, so a goal of 0 cannot make the duration ratio divide
        // by zero.
        int goal = Math.max(60, goalSleep);

        // Duración 35
        double dur = Math.min(1.0, (double) inBed / goal) * 35;
        // Duration uses inBed, not minutes asleep: 420 of a 480 goal gives 0.875 × 35 = 30.625,
        // stored as 30.6.
        r.parts.add(new Part("dur", "Duración", dur, 35,
                Fmt.hm(inBed) + " de " + Fmt.hm(goal) + " de meta"));

        // Eficiencia 25 (eff≥0.90 full, arranca a 0.65)
        double effP = lin(eff, 0.65, 0.90) * 25;
        // Efficiency 0.80 gives (0.80 − 0.65) / 0.25 = 0.6, which is 15 points.
        r.parts.add(new Part("eff", "Eficiencia", effP, 25,
                "Dormido el " + Fmt.pct(eff) + " del tiempo monitoreado"));

        // Continuidad 15
        double cont = asleep ? 15.0 - Math.max(0, awakenings - 1) * 3 : 0;
        // The first awakening is free and each further one costs 3: seven awakenings give 15 − 18,
        // clamped to 0.
        r.parts.add(new Part("cont", "Continuidad", cont, 15,
                awakenings == 0 ? "Sin despertares detectados"
                        : awakenings == 1 ? "1 despertar" : awakenings + " despertares"));

        // Conciliación 10 (full ≤20 min, 0 a 60)
        double lat = asleep ? lin(latency, 60, 20) * 10 : 0;
        // A latency of 40 gives lin(40, 60, 20) = (60 − 40) / 40 = 0.5, which is 5 points.
        r.parts.add(new Part("lat", "Conciliación", lat, 10,
                asleep ? "Tardaste " + Fmt.hm(latency) + " en dormirte" : "No se detectó sueño"));

        // Ambiente 10: snore share, loud noises, light episodes and TV minutes.
        double amb;
        if (asleep) {
            // With inBed at 0 or below, the snore share is taken as 0.
            double snoreFrac = inBed <= 0 ? 0 : (double) snoreMin / inBed;   // ronquido todo = 0
            // Snoring 30 of 240 minutes is 0.125, half of 0.25, so it earns 2 of 4 points.
            double ambSnore = (1.0 - Math.min(1.0, snoreFrac / 0.25)) * 4;   // 0 si snoreFrac≥0.25
            // The first loud event is free and each further one costs 0.5, down to 0.
            double ambLoud = Math.max(0, 2.0 - Math.max(0, loudEvents - 1) * 0.5);
            // Light episodes and TV minutes share the last 4 points.
            double ambLit = Math.max(0, 4 - lightOnSegments - (double) tvMin / 15);
            // For example, one light episode and 30 TV minutes leave 4 − 1 − 2 = 1 point; the
            // three pieces can reach 10.
            amb = ambSnore + ambLoud + ambLit;
        } else {
            amb = 0;
        }
        // The detail is built even when asleep is false.
        String ambDetail = "Ronquidos " + Fmt.hm(snoreMin)
                + " · " + loudEvents + (loudEvents == 1 ? " ruido fuerte" : " ruidos fuertes");
        if (lightOnSegments > 0) {
            ambDetail += " · luz " + lightOnSegments + (lightOnSegments == 1 ? " vez" : " veces");
        }
        if (tvMin > 0) ambDetail += " · TV " + Fmt.hm(tvMin);
        r.parts.add(new Part("amb", "Ambiente", amb, 10, ambDetail));

        // Interrupciones 5 — -2.5 per possible wake, floored at 0.
        double interr = asleep ? 5.0 - possibleWakes * 2.5 : 0;
        // One possible wake leaves 2.5, two leave 0, and more go negative until Part clamps them.
        r.parts.add(new Part("int", "Interrupciones", interr, 5,
                possibleWakes == 0 ? "Nada pareció despertarte"
                        : possibleWakes == 1 ? "1 posible despertar (notificación o luz)"
                        : possibleWakes + " posibles despertares (notificaciones o luz)"));

        // The sum uses the rounded part points: 30.6 + 15 + 12 + 5 + 7 + 2.5 = 72.1 gives a total
        // of 72.
        double sum = 0;
        for (Part p : r.parts) sum += p.pts;
        r.total = (int) Math.round(Math.max(0, Math.min(100, sum)));
        return r;
    }

    /** 0 at the first bound, 1 at the second, linear between. Works with either direction. */
    static double lin(double v, double full, double zero) {
        // Returns 0 at or beyond the first bound and 1 at or beyond the second, linear in between.
        // Equal bounds take the else branch and never divide.
        if (zero > full) {               // "bueno" es mayor
            if (v <= full) return 0;
            if (v >= zero) return 1;
            return (v - full) / (zero - full);
        } else {                         // "bueno" es menor
            // Here the first bound is the larger one, as in lin(40, 60, 20) = 0.5.
            if (v >= full) return 0;
            if (v <= zero) return 1;
            return (full - v) / (full - zero);
        }
    }
}
