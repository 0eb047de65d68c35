/*
 * Keeps app settings in the private "sueno" SharedPreferences and stores analysed nights as JSON
 * files under the app files directory, next to an index array of summaries that is rebuilt on
 * every save or delete. Every file write goes through write, which fills a temp sibling, syncs it
 * and renames it over the target. saveNight, index and deleteNight are synchronized on the class,
 * so their read-modify-write cycles on the index never interleave. recover turns a leftover
 * checkpoint into an interrupted night when no monitor is flagged as running. cleanClips prunes
 * audio clips by file age.
 */
package com.selsalix.sueno;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistencia simple, en archivos JSON planos:
 * × {@code nights/<id>.json} — noche analizada,
 * × {@code nights/index.json} — catálogo resumido,
 * × {@code current.json} — checkpoint de la noche en curso,
 * × {@code clips/} — clips de audio, con retención de {@link #CLIP_DAYS} días,
 * × SharedPreferences — ajustes.
 *
 * <p>
 * Escrituras atómicas: .tmp → fsync → rename.
 */
final class Store {
    private Store() {
    }

    /**
     * cleanClips converts this to milliseconds: 14 × 86,400,000 = 1,209,600,000 ms.
     */
    static final long CLIP_DAYS = 14;

    // ── Ajustes ──
    static SharedPreferences p(Context c) {
        // Every getter reopens the same preferences file and returns its hard-coded default until
        // saveSettings or setName writes that key.
        return c.getSharedPreferences("sueno", Context.MODE_PRIVATE);
    }

    static String name(Context c) {
        return p(c).getString("name", "");
    }

    static void setName(Context c, String v) {
        p(c).edit().putString("name", Fmt.cleanName(v)).apply();
    }

    static int goal(Context c) {
        // Default 420 minutes, which is 7 hours; saveSettings clamps stored values to 240–720.
        return p(c).getInt("goal", 420);
    }
    static int moveSens(Context c) {
        return p(c).getInt("moveSens", 3);
    } // 1–5
    static int loudRel(Context c) {
        // Default 15; saveSettings clamps stored values to 10–25.
        return p(c).getInt("loudRel", 15);
    }
    static int offset(Context c) {
        // Default 0; saveSettings clamps stored values to 0–140.
        return p(c).getInt("offset", 0);
    }
    static boolean saver(Context c) {
        return p(c).getBoolean("saver", false);
    }

    // Automatización. Modo: none | alarm | time.
    static String autoMode(Context c) {
        // Returns "alarm" when the key has never been written.
        return p(c).getString("autoMode", "alarm");
    }

    static String autoTime(Context c) {
        return p(c).getString("autoTime", "07:00");
    } // HH:mm (para modo time)

    static JSONObject settings(Context c) {
        try {
            // Reads through the getters, so keys never saved still appear with their defaults; any
            // exception yields an empty object instead.
            return new JSONObject().put("name", name(c)).put("goal", goal(c)).put("moveSens", moveSens(c))
                    .put("loudRel", loudRel(c)).put("offset", offset(c)).put("saver", saver(c))
                    .put("autoMode", autoMode(c)).put("autoTime", autoTime(c));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // Acota un valor al rango [lo, hi] antes de persistir.
    static int clamp(int v, int lo, int hi) {
        // With lo ≤ hi, clamp(800, 240, 720) gives min(720, 800) = 720 and then max(240, 720) =
        // 720, while clamp(100, 240, 720) gives 240.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Partial update: only keys present in o are touched, and the rest keep their stored values.
     * Numbers are clamped rather than rejected, and all edits are committed together,
     * asynchronously, by the single apply.
     */
    static void saveSettings(Context c, JSONObject o) {
        SharedPreferences.Editor e = p(c).edit();
        if (o.has("name"))
            e.putString("name", Fmt.cleanName(o.optString("name")));
        if (o.has("goal"))
            e.putInt("goal", clamp(o.optInt("goal", 420), 240, 720));
        if (o.has("moveSens"))
            e.putInt("moveSens", clamp(o.optInt("moveSens", 3), 1, 5));
        if (o.has("loudRel"))
            e.putInt("loudRel", clamp(o.optInt("loudRel", 15), 10, 25));
        if (o.has("offset"))
            e.putInt("offset", clamp(o.optInt("offset", 0), 0, 140));
        if (o.has("saver"))
            e.putBoolean("saver", o.optBoolean("saver"));
        if (o.has("autoMode")) {
            // If the mode isn't one of the three listed, no edit is made and the previous mode
            // stays.
            String m = o.optString("autoMode");
            // Whitelist: solo persistir los 3 modos válidos.
            if (m.equals("none") || m.equals("alarm") || m.equals("time"))
                e.putString("autoMode", m);
        }
        // The whole string must be two digits, a colon and two digits, so "7:00" is ignored and
        // the old time kept.
        if (o.has("autoTime") && o.optString("autoTime").matches("\\d{2}:\\d{2}"))
            e.putString("autoTime", o.optString("autoTime"));
        e.apply();
    }

    // ── Directorios ──
    static File dir(Context c, String sub) {
        // Creates the subdirectory under the internal files dir on first use.
        File d = new File(c.getFilesDir(), sub);
        if (!d.exists())
            d.mkdirs();
        return d;
    }

    static File clipDir(Context c) {
        return dir(c, "clips");
    }

    static File checkpoint(Context c) {
        // Sits directly in the files dir rather than in nights, so it never shows up in the index
        // or among saved nights.
        return new File(c.getFilesDir(), "current.json");
    }

    // ── Lectura/escritura atómica ──
    static String read(File f) throws Exception {
        // The buffer is sized from the length at call time. The loop stops when the buffer is full
        // or read returns 0 or −1, and only the bytes actually read are decoded.
        byte[] buf = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int read = 0, n;
            while (read < buf.length && (n = in.read(buf, read, buf.length - read)) > 0)
                read += n;
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        }
    }

    static void write(File f, String json) throws Exception {
        // The temp file is a sibling in the same directory, so the rename stays within one
        // filesystem.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before the rename makes the new content visible under
            // the real name.
            out.getFD().sync();
        }
        // If the first rename fails, the target is deleted and the rename tried again; the second
        // result isn't checked.
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    // ── Noches ──
    static synchronized void saveNight(Context c, Night n) {
        try {
            File dir = dir(c, "nights");
            // The night file is named by n.id(), while night and deleteNight look files up as
            // start + ".json".
            write(new File(dir, n.id() + ".json"), n.toJson().toString());
            // Reconstruir el índice con el resumen (reemplaza si ya existía ese inicio).
            JSONArray idx = index(c), out = new JSONArray();
            // Drops any entry with the same start, so saving a night again replaces its summary.
            // The new summary goes last, so index order is save order. With a null sum, the old
            // entry is removed and none added.
            for (int i = 0; i < idx.length(); i++)
                if (idx.optJSONObject(i).optLong("start") != n.start)
                    out.put(idx.optJSONObject(i));
            if (n.sum != null)
                out.put(n.sum.toJson());
            write(new File(dir(c, "nights"), "index.json"), out.toString());
        } catch (Exception ignored) {
        }
    }

    static synchronized JSONArray index(Context c) {
        try {
            File f = new File(dir(c, "nights"), "index.json");
            // A missing file and an unparsable one both give an empty array.
            return f.exists() ? new JSONArray(read(f)) : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static List<Summary> summaries(Context c) {
        JSONArray idx = index(c);
        List<Summary> list = new ArrayList<>();
        for (int i = 0; i < idx.length(); i++)
            list.add(Summary.fromJson(idx.optJSONObject(i)));
        return list;
    }

    static Night night(Context c, long start) {
        try {
            // Returns null when the file is missing, unreadable or not valid night JSON.
            return Night.fromJson(new JSONObject(read(new File(dir(c, "nights"), start + ".json"))));
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void deleteNight(Context c, long start) {
        // The night is loaded before its JSON is deleted because its events name the clip files to
        // remove.
        Night n = night(c, start);
        if (n != null)
            for (Night.Ev ev : n.events)
                if (ev.clip != null)
                    new File(clipDir(c), ev.clip).delete();
        new File(dir(c, "nights"), start + ".json").delete();
        try { // quitar también del índice
            JSONArray idx = index(c), out = new JSONArray();
            for (int i = 0; i < idx.length(); i++)
                if (idx.optJSONObject(i).optLong("start") != start)
                    out.put(idx.optJSONObject(i));
            write(new File(dir(c, "nights"), "index.json"), out.toString());
        } catch (Exception ignored) {
        }
    }

    // Limpia clips más viejos que CLIP_DAYS días.
    static void cleanClips(Context c) {
        // A clip is removed only when its last-modified time is older than now minus 14 days, so a
        // file touched 13 days ago stays.
        long cutoff = System.currentTimeMillis() - CLIP_DAYS * 86_400_000L;
        File[] fs = clipDir(c).listFiles();
        if (fs != null)
            for (File f : fs)
                if (f.lastModified() < cutoff)
                    f.delete();
    }

    // Si hay checkpoint y NO hay monitor corriendo, cerrar la noche (interrumpida).
    static void recover(Context c) {
        File cp = checkpoint(c);
        // The running check keeps a live recording's checkpoint from being closed underneath it.
        if (cp.exists() && !MonitorService.running) {
            try {
                Night n = Night.fromJson(new JSONObject(read(cp)));
                n.interrupted = true;
                // Sessions under 5 minutes are dropped without saving; longer ones are analysed
                // with the current goal and the system zone.
                if (n.minutes() >= 5) {
                    Analyzer.analyze(n, goal(c), ZoneId.systemDefault());
                    saveNight(c, n);
                }
            } catch (Exception ignored) {
            }
            // Deleted even when parsing or analysis threw, so a bad checkpoint isn't retried on
            // every call.
            cp.delete();
        }
    }
}
