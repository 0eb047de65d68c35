/*
 * Holds the figures and lists kept for one night as an entry of the nights index, and converts
 * them to and from a flat JSONObject. toJson writes each scalar under a key equal to its field
 * name. It nests lists as arrays: time pairs as two-element arrays, score parts and app rows as
 * objects, per-hour rows as int arrays, and hints as strings. fromJson reads everything back with
 * opt getters, so absent keys fall back to zero, false, empty lists or the −1 markers and partial
 * entries still load. Store.summaries builds one instance per index entry.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resumen persistido por noche — cada entrada de nights/index.json.
 */
public final class Summary {
    /**
     * start is the key Store uses to replace or remove an index entry.
     */
    public long start, end, onsetT, wakeT;
    public int inBed, sleepMin, latency, waso, awakenings, score, goalMin;
    public double eff;
    public int snoreMin, snoreEpisodes, talk, loud, pauses;
    // notificaciones
    public int notifs, notifSnd, notifVib, notifLit, notifSup, possibleWakes, dndMin = -1, battUsed = -1;
    public boolean lowMotion;
    /**
     * The lists are final and filled in place by fromJson, never reassigned.
     */
    public final List<NotifAgg.AppRow> apps = new ArrayList<>();
    // luz ambiente
    public boolean lightAvail, litAtStart;
    /**
     * Same −1 convention as dndMin for a missing baseline.
     */
    public double luxBase = -1;
    public int lightOn, lightMin, lightPw;
    /**
     * Only elements 0 and 1 of each array are written and read back.
     */
    public final List<long[]> lightEvents = new ArrayList<>();
    // TV
    public int tvMin, tvAsleepMin;
    public final List<long[]> tv = new ArrayList<>();
    // desglose del puntaje + datos por hora
    public final List<Score.Part> parts = new ArrayList<>();
    public final List<int[]> perHour = new ArrayList<>();
    public final List<String> hints = new ArrayList<>();
    public int screenOn, screenByNotif, screenMin;

    public JSONObject toJson() {
        try {
            // org.json's put rejects NaN or infinite doubles such as eff, luxBase or a part's pts.
            // That JSONException is rethrown unchecked by the catch below.
            JSONObject j = new JSONObject();
            j.put("start", start).put("end", end).put("onsetT", onsetT).put("wakeT", wakeT)
                    .put("inBed", inBed).put("sleepMin", sleepMin).put("latency", latency).put("waso", waso)
                    .put("awakenings", awakenings).put("score", score).put("goalMin", goalMin).put("eff", eff)
                    .put("snoreMin", snoreMin).put("snoreEpisodes", snoreEpisodes).put("talk", talk)
                    .put("loud", loud).put("pauses", pauses)
                    .put("notifs", notifs).put("notifSnd", notifSnd).put("notifVib", notifVib)
                    .put("notifLit", notifLit).put("notifSup", notifSup).put("possibleWakes", possibleWakes)
                    .put("dndMin", dndMin).put("battUsed", battUsed).put("lowMotion", lowMotion)
                    .put("lightAvail", lightAvail).put("litAtStart", litAtStart).put("luxBase", luxBase)
                    .put("lightOn", lightOn).put("lightMin", lightMin).put("lightPw", lightPw)
                    .put("screenOn", screenOn).put("screenByNotif", screenByNotif).put("screenMin", screenMin)
                    .put("tvMin", tvMin).put("tvAsleepMin", tvAsleepMin);
            // Each pair becomes a nested two-element array, for example {5, 9} → [5,9].
            j.put("lightEvents", pairs(lightEvents));
            j.put("tv", pairs(tv));
            JSONArray pa = new JSONArray();
            for (Score.Part p : parts)
                pa.put(new JSONObject().put("key", p.key).put("label", p.label).put("pts", p.pts)
                        .put("max", p.max).put("detail", p.detail));
            j.put("parts", pa);
            JSONArray ph = new JSONArray();
            // Rows are written at whatever length they have; no fixed width is enforced.
            for (int[] r : perHour) {
                JSONArray ro = new JSONArray();
                for (int x : r)
                    ro.put(x);
                ph.put(ro);
            }
            j.put("perHour", ph);
            JSONArray apa = new JSONArray();
            for (NotifAgg.AppRow a : apps)
                apa.put(new JSONObject().put("pkg", a.pkg).put("app", a.app).put("n", a.n)
                        .put("snd", a.snd).put("vib", a.vib).put("lit", a.lit).put("pw", a.pw));
            j.put("apps", apa);
            JSONArray hinA = new JSONArray();
            for (String h : hints)
                hinA.put(h);
            j.put("hints", hinA);
            return j;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serialising overload; the two-argument overload below is its inverse.
     */
    static JSONArray pairs(List<long[]> l) {
        JSONArray a = new JSONArray();
        for (long[] p : l)
            a.put(new JSONArray().put(p[0]).put(p[1]));
        return a;
    }

    /**
     * Appends to dst without clearing it, and does nothing when the key was absent.
     */
    static void pairs(JSONArray a, List<long[]> dst) {
        if (a == null)
            return;
        for (int i = 0; i < a.length(); i++) {
            JSONArray p = a.optJSONArray(i);
            // Missing elements read as 0 through optLong.
            dst.add(new long[] { p.optLong(0), p.optLong(1) });
        }
    }

    public static Summary fromJson(JSONObject j) {
        Summary s = new Summary();
        s.start = j.optLong("start");
        s.end = j.optLong("end");
        s.onsetT = j.optLong("onsetT");
        s.wakeT = j.optLong("wakeT");
        s.inBed = j.optInt("inBed");
        s.sleepMin = j.optInt("sleepMin");
        s.latency = j.optInt("latency");
        s.waso = j.optInt("waso");
        s.awakenings = j.optInt("awakenings");
        s.score = j.optInt("score");
        s.goalMin = j.optInt("goalMin");
        // Explicit 0 default, since optDouble would otherwise give NaN for a missing key.
        s.eff = j.optDouble("eff", 0);
        s.snoreMin = j.optInt("snoreMin");
        s.snoreEpisodes = j.optInt("snoreEpisodes");
        s.talk = j.optInt("talk");
        s.loud = j.optInt("loud");
        s.pauses = j.optInt("pauses");
        s.notifs = j.optInt("notifs");
        s.notifSnd = j.optInt("notifSnd");
        s.notifVib = j.optInt("notifVib");
        s.notifLit = j.optInt("notifLit");
        s.notifSup = j.optInt("notifSup");
        s.possibleWakes = j.optInt("possibleWakes");
        // −1 defaults match the field initialisers, so an entry lacking these keys reads as "no
        // value".
        s.dndMin = j.optInt("dndMin", -1);
        s.battUsed = j.optInt("battUsed", -1);
        s.lowMotion = j.optBoolean("lowMotion");
        s.lightAvail = j.optBoolean("lightAvail");
        s.litAtStart = j.optBoolean("litAtStart");
        s.luxBase = j.optDouble("luxBase", -1);
        s.lightOn = j.optInt("lightOn");
        s.lightMin = j.optInt("lightMin");
        s.lightPw = j.optInt("lightPw");
        s.screenOn = j.optInt("screenOn");
        s.screenByNotif = j.optInt("screenByNotif");
        s.screenMin = j.optInt("screenMin");
        s.tvMin = j.optInt("tvMin");
        s.tvAsleepMin = j.optInt("tvAsleepMin");
        pairs(j.optJSONArray("lightEvents"), s.lightEvents);
        pairs(j.optJSONArray("tv"), s.tv);
        JSONArray apa = j.optJSONArray("apps");
        // Without an "apps" array the list stays empty.
        if (apa != null)
            for (int i = 0; i < apa.length(); i++) {
                JSONObject o = apa.optJSONObject(i);
                NotifAgg.AppRow a = new NotifAgg.AppRow();
                a.pkg = o.optString("pkg");
                a.app = o.optString("app");
                a.n = o.optInt("n");
                a.snd = o.optInt("snd");
                a.vib = o.optInt("vib");
                a.lit = o.optInt("lit");
                a.pw = o.optInt("pw");
                s.apps.add(a);
            }
        JSONArray ph = j.optJSONArray("perHour");
        if (ph != null)
            for (int i = 0; i < ph.length(); i++)
                s.perHour.add(Night.ints(ph.optJSONArray(i)));
        JSONArray hinA = j.optJSONArray("hints");
        if (hinA != null)
            for (int i = 0; i < hinA.length(); i++)
                s.hints.add(hinA.optString(i));
        JSONArray pa = j.optJSONArray("parts");
        if (pa != null)
            for (int i = 0; i < pa.length(); i++) {
                JSONObject o = pa.optJSONObject(i);
                s.parts.add(new Score.Part(o.optString("key"), o.optString("label"),
                        o.optDouble("pts"), o.optInt("max"), o.optString("detail")));
            }
        return s;
    }
}
