/*
 * Decides whether a posted notification sounded or vibrated, and later marks each recorded one as
 * posted while awake or as having disturbed sleep. The sleep test reads the night's sleep grid;
 * the reaction test reads moveBursts, screens and events. markWakes must therefore run after those
 * have been filled. byApp tallies one list of notifications per package, merge sums rows from
 * several nights, and both order the result through sort.
 */
package com.selsalix.sueno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates recorded notifications per app: posted, sounded, vibrated, woke-the-screen and
 * disturbed-sleep counts. A notification disturbed sleep when it was posted while the user was
 * asleep and was followed by a reaction (see {@link #reacted}).
 */
public final class NotifAgg {
    private NotifAgg() {}

    /* Graces after the post that keep the notification's own effects out of the reaction test. */
    public static final long MOVE_SKIP = 4000, SOUND_SKIP = 5000;
    /** How long after a post a reaction still counts. */
    public static final long WINDOW = 120000;

    /** One app's row. */
    public static final class AppRow {
        public String pkg, app;
        public int n, snd, vib, lit, pw;
        /** The busiest alert channel this app produced. */
        public int alerts() { return Math.max(snd, Math.max(vib, lit)); }
    }

    /** Ringer modes as reported by AudioManager.getRingerMode(). */
    public static final int RINGER_SILENT = 0, RINGER_VIBRATE = 1, RINGER_NORMAL = 2;

    /**
     * Decides whether a posted notification sounded and vibrated, given its ranking, the ringer mode and
     * its channel. Returns [sound, vibrate].
     */
    public static boolean[] alertFlags(boolean nonInterrupt, int ringer, int importance,
                                boolean hasSoundToPlay, boolean channelVibrates, boolean updated) {
        // Filtered, alert-once updates, low importance and a silent ringer never alert.
        if (nonInterrupt || updated || importance < 3 || ringer == RINGER_SILENT) return new boolean[]{false, false};
        // Sound plays only with the ringer in normal mode and a channel that has a sound.
        boolean voiced = hasSoundToPlay && ringer == RINGER_NORMAL;
        // && binds before ||: the notification vibrates when its channel vibrates, or when the
        // ringer is on vibrate and the channel has a sound. With ringer 1, hasSound true and no
        // channel vibration the result is [false, true].
        boolean vibrate = channelVibrates || ringer == RINGER_VIBRATE && hasSoundToPlay;
        return new boolean[]{voiced, vibrate};
    }

    /** Stamp every notification's wake flags: asleep at post, and reacted within the window. */
    public static void markWakes(Night night) {
        for (Night.Notif n : night.notifs) {
            // Both flags are overwritten on every call, so rerunning markWakes after the data
            // changes recomputes them.
            boolean asleep = asleepBefore(night, n.t);
            n.awake = !asleep;
            n.pw = asleep && reacted(night, n.t);
        }
    }

    /** Asleep at t? Looks at the per-minute sleep grid three minutes before t. */
    public static boolean asleepBefore(Night night, long t) {
        // Example: t = start + 10 min 30 s gives minute 10, minus 3 → index 7. Posts in the first
        // three minutes clamp to index 0. A t past the grid's end counts as awake.
        int idx = Math.max(0, (int) ((t - night.start) / 60_000) - 3);
        return idx < night.sleep.length && night.sleep[idx] == 1;
    }

    /**
     * Did the user react within the window after t? At least 2 s of movement after the movement grace,
     * a screen turned on more than 3 s after t, or a talk/loud event after the sound grace.
     */
    public static boolean reacted(Night night, long t) {
        // Bounds are made relative to start in ms because bursts are stored as seconds from start.
        long moveOK = t + MOVE_SKIP - night.start;   // movement grace
        long end = t + WINDOW - night.start;

        // Movement seconds inside the window, summed over all bursts.
        int sec = 0;
        for (int[] b : night.moveBursts) {
            long bs = (long) b[0] * 1000, be = bs + (long) b[1] * 1000;
            long a = Math.max(bs, moveOK), e = Math.min(be, end);
            // The overlap is rounded up to whole seconds. A burst [100, 3] with moveOK = 101500 ms
            // overlaps 1500 ms, counts as 2 s, and so is a reaction.
            if (e > a) sec += (int) ((e - a + 999) / 1000);
        }
        // Seconds add across bursts, so two separate 1-second bursts in the window also count.
        if (sec >= 2) return true;

        for (long[] s : night.screens)        // screen turned on
            if (s[2] == 0 && s[0] > t + 3000 && s[0] <= t + WINDOW) return true;
        for (Night.Ev ev : night.events)  // talking or a loud sound
            if ((Night.TALK.equals(ev.type) || Night.LOUD.equals(ev.type)) && ev.t > t + SOUND_SKIP && ev.t <= t + WINDOW) return true;
        return false;
    }

    /** Fold per-night notifications into app rows, most disturbing first. */
    public static List<AppRow> byApp(List<Night.Notif> all) {
        // Insertion order is kept, and Collections.sort is stable, so rows that tie in sort stay
        // in first-seen order.
        Map<String, AppRow> by = new LinkedHashMap<>();
        for (Night.Notif n : all) {
            AppRow r = by.get(n.pkg);
            if (r == null) {
                // The label comes from the first notification seen for the package.
                r = new AppRow(); r.pkg = n.pkg; r.app = n.app; by.put(n.pkg, r);
            }
            r.n++;
            if (n.snd) r.snd++;
            if (n.vib) r.vib++;
            if (n.lit) r.lit++;
            if (n.pw) r.pw++;
        }
        List<AppRow> out = new ArrayList<>(by.values());
        sort(out);
        return out;
    }

    static void sort(List<AppRow> out) {
        // Orders by pw descending, then alerts(), then n. Subtraction cannot overflow because all
        // counts are non-negative.
        Collections.sort(out, (a, b) -> a.pw != b.pw ? b.pw - a.pw
                : a.alerts() != b.alerts() ? b.alerts() - a.alerts() : b.n - a.n);
    }

    /** Merge several nights' app rows, same ordering. */
    public static List<AppRow> merge(List<List<AppRow>> groups) {
        Map<String, AppRow> by = new LinkedHashMap<>();
        for (List<AppRow> g : groups) for (AppRow r : g) {
            AppRow a = by.get(r.pkg);
            // Rows are keyed by package; the label comes from the first group that contains it.
            if (a == null) { a = new AppRow(); a.pkg = r.pkg; a.app = r.app; by.put(r.pkg, a); }
            a.n += r.n; a.snd += r.snd; a.vib += r.vib; a.lit += r.lit; a.pw += r.pw;
        }
        List<AppRow> out = new ArrayList<>(by.values());
        sort(out);
        return out;
    }
}
