/*
 * Holds one recorded night and converts it to and from JSON. The per-minute arrays share one
 * index, the minute counted from start. The bursts, events, notifications, filter changes and
 * screen spans are kept in lists. toJson writes every field under a fixed key and delegates each
 * list element to Ev.json, Notif.json or a small nested array. fromJson reads every key with opt
 * getters, so missing keys fall back to the same defaults the field initializers use.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One night: the noise signature, the optional accelerometer channel (and the movement bursts it
 * found), the detected episodes and the noise floor. Plain data + JSON.
 */
public final class Night {

    /**
     * Values for Ev.type; NotifAgg.reacted counts only TALK and LOUD events as a reaction.
     */
    public static final String TALK = "talk", SNORE = "snore", LOUD = "loud", PAUSE = "pause";

    /** One detected episode. */
    public static final class Ev {
        public String type;
        public long t, d;   // start (epoch ms) + duration
        public int peak;    // peak loudness
        public int cycles;  // snore breathing cycles
        public String clip; // saved audio clip, or null

        public Ev() {}
        public Ev(String type, long t, long d, int peak) { this.type = type; this.t = t; this.d = d; this.peak = peak; }

        /**
         * clip is written only when non-null, so of() can restore null from the missing key.
         */
        JSONObject json() throws Exception {
            JSONObject o = new JSONObject().put("type", type).put("t", t).put("d", d).put("peak", peak).put("cycles", cycles);
            if (clip != null) o.put("clip", clip);
            return o;
        }
        static Ev of(JSONObject o) {
            // Missing keys read as an empty string or 0 through the opt getters.
            Ev e = new Ev(o.optString("type"), o.optLong("t"), o.optLong("d"), o.optInt("peak"));
            e.cycles = o.optInt("cycles");
            // An empty-string clip stays an empty string; only an absent key gives null.
            e.clip = o.has("clip") ? o.optString("clip") : null;
            return e;
        }
    }

    /** A notification received during the night. */
    public static final class Notif {
        public long t;
        public String pkg, app;
        public boolean snd, vib, sup; // sounded, vibrated, suppressed by the interruption filter
        /**
         * Set later by a delayed callback on the main looper, after this object has already been
         * stored in notifs.
         */
        public volatile boolean lit; // woke the screen within ~1.5 s
        public boolean pw; // disturbed sleep: posted while asleep, then the user reacted (movement, screen or sound)
        public boolean awake; // posted while already awake

        public Notif() {}
        public Notif(long t, String pkg, String app, boolean snd, boolean vib, boolean sup) {
            this.t = t; this.pkg = pkg; this.app = app; this.snd = snd; this.vib = vib; this.sup = sup;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("t", t).put("pkg", pkg).put("app", app)
                    .put("snd", snd).put("vib", vib).put("sup", sup).put("lit", lit)
                    .put("pw", pw).put("awake", awake);
        }
        /**
         * Flags missing from the JSON read as false.
         */
        static Notif of(JSONObject o) {
            Notif n = new Notif(o.optLong("t"), o.optString("pkg"), o.optString("app"),
                    o.optBoolean("snd"), o.optBoolean("vib"), o.optBoolean("sup"));
            n.lit = o.optBoolean("lit");
            n.pw = o.optBoolean("pw");
            n.awake = o.optBoolean("awake");
            return n;
        }
    }

    /**
     * The start time doubles as the id, so two nights with the same start share an id.
     */
    public long id() { return start; }

    public long start, end; // epoch ms
    public boolean interrupted;
    public boolean saver; // Battery Saver was on for the night
    /**
     * NaN marks an unknown floor. toJson leaves an unknown floor out, and fromJson restores NaN
     * from the absent key.
     */
    public double floorDb = Double.NaN, floorEndDb = Double.NaN; // noise floor at start + end
    public double calSpread; // calibration spread
    public boolean calNoisy; // calibration was noisy
    public int loudRel = 15, actRel = 7;
    public int offset;
    public int fs = 16000;
    // movement settings captured at record time
    public boolean moveAvail;
    public double moveThr, moveNoise;
    public int moveSens = 3;
    // one entry per minute
    public int[] sndMax = new int[0];  // peak sound level per minute
    public int[] sndSec = new int[0];  // seconds of sound per minute
    public int[] movSec = new int[0];  // seconds of movement per minute
    public int[] sleep = new int[0];   // per min: 1 asleep, 0 awake
    public final List<int[]> moveBursts = new ArrayList<>(); // [offset s, len s] from start
    public final List<Ev> events = new ArrayList<>();
    public final List<Notif> notifs = new ArrayList<>();
    public final List<long[]> dnd = new ArrayList<>(); // interruption-filter changes [t, on: 0|1]
    public int battStart = -1, battEnd = -1; // battery % at first/last sample (-1 = unknown)
    public boolean charging; // was plugged in during the night
    // ambient light (optional)
    public boolean lightAvail;
    public int[] lux = new int[0];     // mean lux per 10 s bin (-1 = no reading)
    public int[] luxChg = new int[0];  // sharp light changes per 10 s bin
    public final List<long[]> screens = new ArrayList<>(); // screen use [from, to, flag]
    public Summary sum;

    /**
     * The count comes from sndMax alone; the other per-minute arrays are not consulted.
     */
    public int minutes() { return sndMax.length; }

    static JSONArray arr(int[] a) { JSONArray j = new JSONArray(); for (int v : a) j.put(v); return j; }
    /**
     * A null array gives a zero-length array, so a night saved without a channel loads with empty
     * data; non-numeric elements read as 0.
     */
    static int[] ints(JSONArray j) {
        if (j == null) return new int[0];
        int[] a = new int[j.length()]; for (int i = 0; i < a.length; i++) a[i] = j.optInt(i); return a;
    }
    /**
     * org.json refuses NaN and infinite doubles in put, so these are replaced by 0 before writing.
     */
    static double num(double d) { return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d; }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            // "v" is written as 1 but fromJson never reads it.
            o.put("v", 1).put("start", start).put("end", end).put("interrupted", interrupted)
             .put("saver", saver)
             .putOpt("floorDb", Double.isNaN(floorDb) ? null : num(floorDb))
             .putOpt("floorEndDb", Double.isNaN(floorEndDb) ? null : num(floorEndDb))
             .put("calSpread", num(calSpread)).put("calNoisy", calNoisy)
             .put("loudRel", loudRel).put("actRel", actRel).put("offset", offset)
             .put("fs", fs).put("moveAvail", moveAvail).put("moveThr", num(moveThr))
             .put("moveNoise", num(moveNoise)).put("moveSens", moveSens)
             .put("sndMax", arr(sndMax)).put("sndSec", arr(sndSec))
             .put("movSec", arr(movSec)).put("sleep", arr(sleep))
             .put("lightAvail", lightAvail).put("lux", arr(lux)).put("luxChg", arr(luxChg))
             .put("battStart", battStart).put("battEnd", battEnd).put("charging", charging);
            JSONArray bb = new JSONArray();
            // Each burst becomes a two-element array [offset s, len s], matching the read loop in
            // fromJson.
            for (int[] b : moveBursts) bb.put(new JSONArray().put(b[0]).put(b[1]));
            o.put("moveBursts", bb);
            JSONArray ev = new JSONArray();
            for (Ev e : events) ev.put(e.json());
            o.put("events", ev);
            JSONArray nf = new JSONArray();
            for (Notif n : notifs) nf.put(n.json());
            o.put("notifs", nf);
            JSONArray dn = new JSONArray();
            // Filter changes are stored as [t, on] pairs with on as 0 or 1.
            for (long[] d : dnd) dn.put(new JSONArray().put(d[0]).put(d[1]));
            o.put("dnd", dn);
            JSONArray sc = new JSONArray();
            for (long[] s : screens) sc.put(new JSONArray().put(s[0]).put(s[1]).put(s[2]));
            o.put("screens", sc);
            // sum is omitted when null, and fromJson then leaves it null.
            if (sum != null) o.put("sum", sum.toJson());
            return o;
        } catch (Exception e) {
            // JSONException and any other checked exception from the builders surface as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Defaults here mirror the field initializers: loudRel 15, actRel 7, fs 16000, moveSens 3,
     * battery -1. A night missing those keys loads the same as a freshly built one.
     */
    public static Night fromJson(JSONObject o) {
        Night n = new Night();
        n.start = o.optLong("start");
        n.end = o.optLong("end");
        n.interrupted = o.optBoolean("interrupted");
        n.saver = o.optBoolean("saver");
        n.floorDb = o.optDouble("floorDb", Double.NaN);
        n.floorEndDb = o.optDouble("floorEndDb", Double.NaN);
        // calSpread, moveThr and moveNoise default to 0, not NaN, unlike the two floor values.
        n.calSpread = o.optDouble("calSpread", 0);
        n.calNoisy = o.optBoolean("calNoisy");
        n.loudRel = o.optInt("loudRel", 15);
        n.actRel = o.optInt("actRel", 7);
        n.offset = o.optInt("offset");
        n.fs = o.optInt("fs", 16000);
        n.moveAvail = o.optBoolean("moveAvail");
        n.moveThr = o.optDouble("moveThr", 0);
        n.moveNoise = o.optDouble("moveNoise", 0);
        n.moveSens = o.optInt("moveSens", 3);
        n.sndMax = ints(o.optJSONArray("sndMax"));
        n.sndSec = ints(o.optJSONArray("sndSec"));
        n.movSec = ints(o.optJSONArray("movSec"));
        n.sleep = ints(o.optJSONArray("sleep"));
        n.battStart = o.optInt("battStart", -1);
        n.battEnd = o.optInt("battEnd", -1);
        n.charging = o.optBoolean("charging");
        JSONArray bb = o.optJSONArray("moveBursts");
        if (bb != null) for (int i = 0; i < bb.length(); i++) {
            JSONArray b = bb.optJSONArray(i);
            // Only the first two elements of each stored burst are read; missing ones become 0.
            n.moveBursts.add(new int[]{ b.optInt(0), b.optInt(1) });
        }
        JSONArray ev = o.optJSONArray("events");
        if (ev != null) for (int i = 0; i < ev.length(); i++) n.events.add(Ev.of(ev.optJSONObject(i)));
        JSONArray nf = o.optJSONArray("notifs");
        if (nf != null) for (int i = 0; i < nf.length(); i++) n.notifs.add(Notif.of(nf.optJSONObject(i)));
        JSONArray dn = o.optJSONArray("dnd");
        if (dn != null) for (int i = 0; i < dn.length(); i++) {
            JSONArray d = dn.optJSONArray(i);
            n.dnd.add(new long[]{d.optLong(0), d.optLong(1)});
        }
        n.lightAvail = o.optBoolean("lightAvail");
        n.lux = ints(o.optJSONArray("lux"));
        n.luxChg = ints(o.optJSONArray("luxChg"));
        JSONArray sc = o.optJSONArray("screens");
        if (sc != null) for (int i = 0; i < sc.length(); i++) {
            JSONArray s = sc.optJSONArray(i);
            // Screen spans keep three values [from, to, flag]. NotifAgg.reacted treats flag 0 as
            // the screen turning on.
            n.screens.add(new long[]{s.optLong(0), s.optLong(1), s.optLong(2)});
        }
        JSONObject sm = o.optJSONObject("sum");
        // The summary is rebuilt only when the key is present.
        if (sm != null) n.sum = Summary.fromJson(sm);
        return n;
    }
}
