/*
 * Summarises the nights that start within a window of days ending at anchorStart, leaving out
 * sessions with fewer than MIN_SESSION minutes in bed. compute() filters and sorts those nights
 * and may recurse once with withPrev false for the window of the same length just before it. It
 * then accumulates sums and means, debt against the goal, the best and worst nights, clock-time
 * consistency, the top notifying apps and a score trend. toJson() serialises the result, including
 * a per-night series and the previous period's headline figures.
 */
package com.selsalix.sueno;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agregados de N noches: medias y consistencia (SD de la hora de dormir y
 * despertar), deuda acumulada contra la meta, mejor/peor noche, tendencia
 * por regresión lineal de la puntuación, y agregación de notificaciones
 * por app.
 */
public final class Stats {

    public int days, count, avgSleep, avgInBed, avgScore, avgLatency,
            bedSd, wakeSd, debtMin, nightsBelowGoal,
            lightNights, tvNights, goalMin;
    /**
     * -1 means no nights were counted, and clock() renders it as a dash.
     */
    public int bedMean = -1, wakeMean = -1;
    public double eff, avgSnore, avgLoud, avgNotifs, avgPw, slope;
    public double avgLight, avgScreen, avgTv;
    public String bedLabel = "", wakeLabel = "", trend = "";
    public Summary best, worst;
    /**
     * Set only when computed with withPrev true, and never set on the previous period itself.
     */
    public Stats prev;
    public final List<Summary> nights = new ArrayList<>();
    public final List<NotifAgg.AppRow> topApps = new ArrayList<>();

    public static final int MIN_SESSION = 60; // minutos mínimos en cama para contar una noche

    public static Stats compute(List<Summary> all, long anchorStart, int days, int goalMin, ZoneId zone) {
        return compute(all, anchorStart, days, goalMin, zone, true);
    }

    /**
     * Agrega las noches de los {@code days} días que terminan en {@code anchorStart}.
     * @param withPrev si es true, también calcula el mismo agregado del periodo anterior para compararlo.
     */
    static Stats compute(List<Summary> all, long anchorStart, int days, int goalMin,
                         ZoneId zone, boolean withPrev) {
        Stats s = new Stats();
        s.days = days; s.goalMin = goalMin;
        // With days 7, since is 604,800,000 ms before the anchor; both ends are inclusive, so a
        // night starting exactly at since falls in this window and also in prev, whose anchor is
        // since.
        long since = anchorStart - days * 86_400_000L;
        for (Summary n : all) if (n.start >= since && n.start <= anchorStart && n.inBed >= MIN_SESSION) s.nights.add(n);
        Collections.sort(s.nights, (a, b) -> Long.compare(a.start, b.start));
        s.count = s.nights.size();
        // Recursion stops at one level because the inner call passes withPrev false.
        if (withPrev) s.prev = compute(all, since, days, goalMin, zone, false);
        // With no nights, averages stay 0, means stay -1 and trend stays empty, but prev is
        // already filled.
        if (s.count == 0) return s;
        int n = s.count;
        long sleep = 0, inBed = 0, score = 0, lat = 0, snore = 0, loud = 0, notifs = 0, pw = 0;
        double light = 0, screen = 0, tv = 0;
        double[] bed = new double[n], wake = new double[n];
        List<List<NotifAgg.AppRow>> perNight = new ArrayList<>();
        int i = 0;
        for (Summary x : s.nights) {
            sleep += x.sleepMin; inBed += x.inBed; score += x.score; lat += x.latency;
            light += x.lightOn; screen += x.screenOn; tv += x.tvMin; if (x.lightOn > 0) s.lightNights++; if (x.tvMin > 0) s.tvNights++;
            snore += x.snoreMin; loud += x.loud; notifs += x.notifs;
            pw += x.possibleWakes;
            // Debt can shrink on nights over the goal, e.g. goal 480 with sleeps of 420 and 510
            // gives 60 − 30 = 30.
            s.debtMin += goalMin - x.sleepMin;
            if (x.sleepMin < goalMin) s.nightsBelowGoal++;
            // Nights with no sleep use the session start and end instead of onset and wake times.
            bed[i] = noonMinutes(x.sleepMin > 0 ? x.onsetT : x.start, zone);
            wake[i] = noonMinutes(x.sleepMin > 0 ? x.wakeT : x.end, zone);
            perNight.add(x.apps);
            // Because of >= and <=, the chronologically latest night wins ties for best and worst.
            if (s.best == null || x.score >= s.best.score) s.best = x;
            if (s.worst == null || x.score <= s.worst.score) s.worst = x;
            i++;
        }
        s.avgSleep = Math.round((float) sleep / n);
        s.avgInBed = Math.round((float) inBed / n);
        s.avgScore = Math.round((float) score / n);
        s.avgLatency = Math.round((float) lat / n);
        // The zero guard only protects the ratio, since every kept night has at least MIN_SESSION
        // in bed.
        s.eff = inBed == 0 ? 0 : (double) sleep / inBed;
        s.avgLight = light / n; s.avgScreen = screen / n; s.avgTv = tv / n;
        s.avgSnore = (double) snore / n;
        s.avgLoud = (double) loud / n;
        s.avgNotifs = (double) notifs / n;
        s.avgPw = (double) pw / n;

        // Consistencia = desviación estándar de las horas medidas desde mediodía
        // (así 23:50 y 00:10 quedan a 20 min, no a 24 h).
        double bm = mean(bed), wm = mean(wake);
        // Means are converted back to minutes since midnight, e.g. a noon-based mean of 710
        // becomes 1430, which is 23:50.
        s.bedMean = fromNoon(bm); s.bedSd = (int) Math.round(sd(bed, bm));
        s.wakeMean = fromNoon(wm); s.wakeSd = (int) Math.round(sd(wake, wm));
        s.bedLabel = consistency(s.bedSd, n); s.wakeLabel = consistency(s.wakeSd, n);

        // Keeps the first five rows in the order merge returns them.
        s.topApps.addAll(NotifAgg.merge(perNight));
        while (s.topApps.size() > 5) s.topApps.remove(s.topApps.size() - 1);

        if (n >= 3) { // tendencia de la puntuación: pendiente por mínimos cuadrados sobre el índice de la noche
            // mx is the mean night index and my the mean score, the centres of the least-squares
            // fit.
            double mx = (n - 1) / 2.0, my = (double) score / n;
            double num = 0, den = 0;
            for (int k = 0; k < n; k++) {
                double dx = k - mx;
                num += dx * (s.nights.get(k).score - my);
                den += dx * dx;
            }
            s.slope = den == 0 ? 0 : num / den;
            // delta is the fitted change from the first to the last night, e.g. slope 1.5 over 7
            // nights gives 9, which counts as improving; ±5 points is the band for stable.
            double delta = s.slope * (n - 1);
            s.trend = delta >= 5 ? "mejorando" : delta <= -5 ? "empeorando" : "estable";
        }
        return s;
    }

    /** Minutos desde mediodía local (para que la media no parta la noche en medio). */
    public static double noonMinutes(long ms, ZoneId zone) {
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(zone);
        // Seconds are ignored; 23:50 maps to 710 and 00:10 to 730.
        return (z.getHour() * 60 + z.getMinute() - 720 + 1440) % 1440;
    }

    static int fromNoon(double noonMin) {
        // Inverse of noonMinutes, e.g. 730 gives 1450 % 1440 = 10, which is 00:10.
        return (int) Math.round(noonMin + 720) % 1440;
    }

    static double mean(double[] v) {
        double s = 0;
        for (double x : v) s += x;
        // Returns NaN on an empty array; compute only calls it with at least one night.
        return s / v.length;
    }

    /** Desviación estándar poblacional; con <2 muestras devuelve 0. */
    static double sd(double[] v, double m) {
        if (v.length < 2) return 0;
        double s = 0;
        for (double x : v) { double d = x - m; s += d * d; }
        // Population form, dividing by n rather than n − 1.
        return Math.sqrt(s / v.length);
    }

    public static String consistency(int sdMin, int nights) {
        // Fewer than three nights get this label whatever the deviation.
        if (nights < 3) return "pocos datos";
        return sdMin <= 30 ? "muy constante" : sdMin <= 60 ? "algo variable" : "irregular";
    }

    static String clock(int min) {
        // Minutes since midnight as HH:MM, e.g. 1430 gives 23:50.
        return min < 0 ? "—" : String.format("%02d:%02d", min / 60, min % 60);
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("days", days).put("count", count).put("goalMin", goalMin)
             .put("avgSleep", avgSleep).put("avgInBed", avgInBed).put("avgScore", avgScore)
             .put("avgLatency", avgLatency).put("eff", eff)
             .put("bedMean", bedMean).put("bedClock", clock(bedMean)).put("bedSd", bedSd).put("bedLabel", bedLabel)
             .put("wakeMean", wakeMean).put("wakeClock", clock(wakeMean)).put("wakeSd", wakeSd).put("wakeLabel", wakeLabel)
             .put("debtMin", debtMin).put("nightsBelowGoal", nightsBelowGoal)
             .put("avgSnore", avgSnore).put("avgLoud", avgLoud)
             .put("avgNotifs", avgNotifs).put("avgPw", avgPw)
             .put("avgLight", avgLight).put("avgScreen", avgScreen).put("avgTv", avgTv)
             .put("lightNights", lightNights).put("tvNights", tvNights)
             .put("trend", trend).put("slope", slope);
            JSONArray series = new JSONArray();
            // The per-night pw adds possibleWakes and lightPw, while avgPw above averages
            // possibleWakes alone.
            for (Summary x : nights) series.put(new JSONObject()
                    .put("id", x.start).put("start", x.start).put("score", x.score)
                    .put("sleepMin", x.sleepMin).put("snoreMin", x.snoreMin).put("loud", x.loud)
                    .put("notifs", x.notifs).put("pw", x.possibleWakes + x.lightPw).put("eff", x.eff)
                    .put("light", x.lightOn).put("screen", x.screenOn).put("tv", x.tvMin));
            o.put("series", series);
            JSONArray apps = new JSONArray();
            for (NotifAgg.AppRow a : topApps) apps.put(new JSONObject()
                    .put("pkg", a.pkg).put("app", a.app).put("n", a.n)
                    .put("snd", a.snd).put("vib", a.vib).put("lit", a.lit).put("pw", a.pw));
            o.put("topApps", apps);
            if (best != null) o.put("best", new JSONObject().put("id", best.start).put("score", best.score).put("sleepMin", best.sleepMin));
            if (worst != null) o.put("worst", new JSONObject().put("id", worst.start).put("score", worst.score).put("sleepMin", worst.sleepMin));
            // The previous period is written only when it has at least one night.
            if (prev != null && prev.count > 0) o.put("prev", new JSONObject()
                    .put("count", prev.count).put("avgSleep", prev.avgSleep).put("avgScore", prev.avgScore)
                    .put("eff", prev.eff).put("avgNotifs", prev.avgNotifs));
            return o;
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
