/*
 * Turns a recorded night and its summary into an ordered list of typed report lines, and supplies
 * the text helpers a renderer needs to lay them out. build reads a Night and its Summary and emits
 * Line values whose kind code tells the renderer how to style each one, with an optional
 * right-aligned column. wrap then splits text to a width measured by the caller, and paginate
 * groups measured block heights into pages. Time and duration text is shared between build and
 * dur, hmShort and pts. None of the helpers keeps state, so they can be called in any order.
 */
package com.selsalix.sueno;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ReportText.
 *
 * Pure logic behind the night report: the ordered list of report lines for a
 * night, plus small-text helpers for wrapping, pagination and file names.
 */
public final class ReportText {

    /**
     * Holds only static members and is never instantiated.
     */
    private ReportText() {}

    /** Line kinds. */
    public static final int TITLE = 0;
    /**
     * Kinds are plain int codes read by the renderer; build emits TITLE once, at the top.
     */
    public static final int SUB = 1;
    public static final int SECTION = 2;
    public static final int SCORE = 3;
    public static final int ROW = 4;
    public static final int TEXT = 5;
    public static final int SMALL = 6;
    public static final int BULLET = 7;

    /** One report line. {@code right} is the right-aligned column (or null). */
    public static final class Line {
        public final int kind;
        public final String text;
        public final String right;

        /**
         * A null text becomes an empty string so renderers never see null there, while a null
         * right means there is no right column.
         */
        Line(int kind, String text, String right) {
            this.kind = kind;
            this.text = text != null ? text : "";
            this.right = right;
        }

        @Override
        public String toString() {
            // For example, a ROW with right "7:05 h" prints as "4:Dormido | 7:05 h".
            return kind + ":" + text + (right == null ? "" : " | " + right);
        }
    }

    /** Cap on listed events per night. */
    public static final int MAX_EVENTS = 300;

    /**
     * Any type other than snore, talk or pause, including null, falls through to the loud-noise
     * label; comparing from the constant's side keeps a null type from throwing.
     */
    static String evName(String t) {
        return Night.SNORE.equals(t) ? "Ronquido"
                : Night.TALK.equals(t) ? "Habla"
                : Night.PAUSE.equals(t) ? "Posible pausa respiratoria"
                : "Ruido fuerte";
    }

    /** A compact amount of time: seconds under a minute, else H:MM. */
    public static String dur(long ms) {
        // Under a minute the value is rounded to whole seconds but never shown below 1: 400 ms
        // gives "1 s", and 59 600 ms rounds to "60 s".
        if (ms < 60_000L) {
            long s = Math.max(1L, Math.round(ms / 1000.0));
            return s + " s";
        }
        // From one minute up the value is rounded to the nearest minute first: 90 000 ms is 1.5,
        // which rounds to 2 before Fmt.hm.
        return Fmt.hm((int) Math.round(ms / 60000.0));
    }

    /** "H:MM" with a zero-padded minute ("7:05"). */
    static String hmShort(int minutes) {
        // Negative input is clamped to 0; for example 425 minutes gives 7 and 5, so "7:05".
        int m = Math.max(0, minutes);
        return (m / 60) + ":" + (m % 60 < 10 ? "0" : "") + (m % 60);
    }

    /** 35.0 → "35", 8.5 → "8.5": whole values print without decimals. */
    static String pts(double v) {
        // Locale.ROOT keeps the decimal point a '.' whatever the device locale.
        return v % 1.0 == 0.0 ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    static String plural(int n, String singular, String plural) {
        // Only exactly 1 takes the singular, so 0 reads "0 veces".
        return n + " " + (n == 1 ? singular : plural);
    }

    /**
     * The full ordered report for one night.
     */
    public static List<Line> build(Night n, String name, ZoneId zone) {
        List<Line> out = new ArrayList<>();
        Summary s = n.sum;
        out.add(new Line(TITLE, Titles.title(n.start, n.end, zone), null));
        out.add(new Line(SUB, Titles.clock(n.start, zone) + " – " + Titles.clock(n.end, zone)
                + (n.interrupted ? " · sesión interrumpida" : ""), null));
        // The name line appears only when the name is non-blank, and it is printed trimmed.
        if (name != null && !name.trim().isEmpty()) out.add(new Line(SUB, "Nombre: " + name.trim(), null));
        // A night without a summary stops after the header lines with a single explanatory TEXT
        // line.
        if (s == null) {
            out.add(new Line(TEXT, "Esta sesión no tiene resumen.", null));
            return out;
        }

        // Score + reconciliation line.
        out.add(new Line(SCORE, Fmt.slept(name != null ? name.trim() : "", s.sleepMin), s.score + "/100"));
        // This line relates the sleep figure above to the time monitored and the goal.
        out.add(new Line(SMALL, "de " + Fmt.hm(s.inBed) + " monitoreados · meta " + Fmt.hm(s.goalMin), null));

        // Score parts.
        out.add(new Line(SECTION, "Puntuación: " + s.score + " / 100", null));
        // Each part adds a ROW and a SMALL detail line, in the order Score built them; the right
        // column reads like "8.5 / 25".
        for (Score.Part p : s.parts) {
            out.add(new Line(ROW, p.label, pts(p.pts) + " / " + p.max));
            out.add(new Line(SMALL, p.detail, null));
        }
        out.add(new Line(SMALL, "La puntuación es la suma de estas seis partes; cada número "
                + "sale de los sensores del teléfono.", null));

        // At a glance.
        out.add(new Line(SECTION, "Lo esencial", null));
        out.add(new Line(ROW, "Dormido", hmShort(s.sleepMin) + " h"));
        // The efficiency fraction becomes a whole percent: 0.873 becomes 87.3, which rounds to "87
        // %".
        out.add(new Line(ROW, "Eficiencia", Math.round(s.eff * 100) + " %"));
        out.add(new Line(ROW, "Conciliación", s.latency + " min"));
        out.add(new Line(ROW, "Despertares", String.valueOf(s.awakenings)));
        out.add(new Line(ROW, "Despierto", s.waso + " min"));
        // A negative battUsed means the drain is unknown and prints a dash, marked as charging
        // when it was; when known, saver mode replaces the "over the in-bed time" suffix.
        out.add(new Line(ROW, "Batería", s.battUsed >= 0
                ? s.battUsed + " %" + (n.saver ? " (modo ahorro)" : " en " + Fmt.hm(s.inBed))
                : (n.charging ? "— (cargando)" : "—")));

        // One row per event, up to MAX_EVENTS.
        List<Night.Ev> evs = new ArrayList<>(n.events);
        // The header counts every event, even when the list below is cut at MAX_EVENTS.
        out.add(new Line(SECTION, "Eventos (" + evs.size() + ")", null));
        if (evs.isEmpty()) out.add(new Line(TEXT, "Noche silenciosa: no hubo ronquidos, voz ni ruidos fuertes.", null));
        int shown = 0;
        for (Night.Ev e : evs) {
            // Past the cap, one SMALL line sums up the rest: 340 events give 300 rows plus "… y 40
            // eventos más". Exactly 300 events get no such line.
            if (shown == MAX_EVENTS) {
                out.add(new Line(SMALL, "… y " + (evs.size() - MAX_EVENTS) + " eventos más", null));
                break;
            }
            // The peak in dB is appended only when it is positive.
            out.add(new Line(ROW, Titles.clock(e.t, zone) + "  " + evName(e.type),
                    dur(e.d) + (e.peak > 0 ? " · +" + e.peak + " dB" : "")));
            shown++;
        }
        // The episode phrase is left out when the episode count is 0.
        if (s.snoreMin > 0 || s.pauses > 0) {
            out.add(new Line(SMALL, "Ronquidos " + Fmt.hm(s.snoreMin)
                    + (s.snoreEpisodes > 0 ? " en " + plural(s.snoreEpisodes, "episodio", "episodios") : "")
                    + " · " + plural(s.pauses, "posible pausa respiratoria", "posibles pausas respiratorias"), null));
        }
        if (s.pauses > 0) {
            out.add(new Line(SMALL, "Las posibles pausas son un patrón de sonido, "
                    + "no un diagnóstico médico.", null));
        }

        // Notifications, bucketed by app.
        out.add(new Line(SECTION, "Notificaciones (" + s.notifs + ")", null));
        // With notifications, a totals line comes first, followed by one row per app from s.apps.
        if (s.notifs == 0) {
            out.add(new Line(TEXT, "No llegó ninguna notificación.", null));
        } else {
            out.add(new Line(TEXT, s.notifSnd + " sonaron · " + s.notifVib + " vibraron · "
                    + s.notifLit + " encendieron la pantalla · " + s.notifSup
                    + " silenciadas por No molestar · "
                    + plural(s.possibleWakes, "posible despertar", "posibles despertares"), null));
            for (NotifAgg.AppRow ar : s.apps) {
                StringBuilder counts = new StringBuilder(plural(ar.n, "notificación", "notificaciones"));
                if (ar.snd > 0) counts.append(" · sonó ").append(ar.snd);
                if (ar.vib > 0) counts.append(" · vibró ").append(ar.vib);
                if (ar.lit > 0) counts.append(" · pantalla ").append(ar.lit);
                if (ar.pw > 0) counts.append(" · ").append(plural(ar.pw, "posible despertar", "posibles despertares"));
                // The app name is used as the label, falling back to the package when the name is
                // null or empty; only non-zero counts are appended on the right.
                out.add(new Line(ROW, ar.app != null && !ar.app.isEmpty() ? ar.app : ar.pkg, counts.toString()));
            }
        }
        // A negative dndMin means unknown. Within 2 minutes of the in-bed time counts as the whole
        // night: with inBed 480, a dndMin of 478 reads "activo toda la noche", and 0 reads
        // "apagado".
        String dnd = s.dndMin < 0 ? "desconocido"
                : s.dndMin >= s.inBed - 2 ? "activo toda la noche"
                : s.dndMin > 0 ? "activo " + Fmt.hm(s.dndMin) : "apagado";
        out.add(new Line(SMALL, "No molestar: " + dnd + ". Solo se cuentan apps y horas; "
                + "nunca se lee el contenido de los mensajes.", null));

        // Light, screen, TV.
        out.add(new Line(SECTION, "Luz, pantalla y TV", null));
        // Without light data the row says so; with data but no episodes, it notes a dark room.
        out.add(new Line(ROW, "Luz encendida", s.lightAvail
                ? plural(s.lightOn, "vez", "veces") + (s.lightOn > 0
                ? " · " + Fmt.hm(s.lightMin) : " (cuarto oscuro)") : "sin datos"));
        out.add(new Line(ROW, "Pantalla", plural(s.screenOn, "vez", "veces")
                + (s.screenOn > 0 ? " · " + s.screenByNotif + " por notificación" : "")));
        out.add(new Line(ROW, "Probable TV", s.tvMin > 0
                ? Fmt.hm(s.tvMin) + (s.tvAsleepMin > 0 ? " (" + Fmt.hm(s.tvAsleepMin) + " dormido)" : "")
                : "no detectada"));
        // Each entry holds a start time and a duration, so the end clock is the start plus the
        // duration.
        for (long[] tv : s.tv) {
            out.add(new Line(BULLET, "TV probable: " + Titles.clock(tv[0], zone) + " – "
                    + Titles.clock(tv[0] + tv[1], zone) + " (" + dur(tv[1]) + ") · estimación", null));
        }
        // Light episodes are shown with a duration of at least one minute.
        for (long[] ls : s.lightEvents) {
            out.add(new Line(BULLET, "Luz: " + Titles.clock(ls[0], zone) + " durante "
                    + dur(Math.max(60_000L, ls[1])), null));
        }
        if (s.litAtStart) {
            out.add(new Line(BULLET, "La luz ya estaba encendida al empezar "
                    + "(no cuenta como evento).", null));
        }
        // The baseline lux is clamped at 0 before rounding.
        out.add(new Line(SMALL, s.lightAvail
                ? "Oscuridad de referencia: " + Math.round(Math.max(0.0, s.luxBase)) + " lux."
                : "Sin datos de luz: el teléfono estaba boca abajo, tapado o no tiene sensor.", null));

        // The advice section appears only when there are hints.
        if (!s.hints.isEmpty()) {
            out.add(new Line(SECTION, "Consejos", null));
            for (String h : s.hints) out.add(new Line(BULLET, h, null));
        }
        if (s.lowMotion) {
            out.add(new Line(SMALL, "Casi no hubo movimiento: quizá el teléfono "
                    + "no estaba sobre el colchón.", null));
        }
        return out;
    }

    /** Width measure supplied by the caller for word wrapping. */
    public interface Measure {
        /**
         * The returned width must be in the same units as wrap's maxWidth.
         */
        float width(String s);
    }

    /**
     * Greedy word wrap. Honors explicit "\n"; a single word wider than the box
     * is hard-split so nothing spills past the margin.
     */
    public static List<String> wrap(String text, float maxWidth, Measure measure) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n\n" yields "a" and two blank lines;
        // every paragraph adds at least one line.
        for (String para : (text == null ? "" : text).split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            // Runs of whitespace collapse to single breaks; an empty paragraph splits to one empty
            // token, which is skipped.
            for (String word : para.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                // A word joins the current line while the combined text still fits.
                String trial = cur.length() == 0 ? word : cur + " " + word;
                if (measure.width(trial) <= maxWidth) {
                    cur.setLength(0);
                    cur.append(trial);
                    continue;
                }
                // The line built so far is flushed before the word that did not fit is placed.
                if (cur.length() > 0) {
                    lines.add(cur.toString());
                    cur.setLength(0);
                }
                // The word alone may not fit: split it into head + continuation.
                while (measure.width(word) > maxWidth && word.length() > 1) {
                    int cut = 1;
                    while (cut < word.length() && measure.width(word.substring(0, cut + 1)) <= maxWidth) cut++;
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                // What is left of the word starts the new current line.
                cur.append(word);
            }
            lines.add(cur.toString());
        }
        return lines;
    }

    /**
     * Greedy pagination over measured block heights. Returns the start index of
     * each page. {@code keepWithNext} pulls the next block along, and a block
     * taller than a page is capped to the page height when deciding a break.
     */
    public static List<Integer> paginate(float[] heights, boolean[] keepWithNext, float pageHeight) {
        List<Integer> starts = new ArrayList<>();
        // No blocks give no pages; otherwise the first page always starts at block 0.
        if (heights.length == 0) return starts;
        starts.add(0);
        float y = 0;
        for (int i = 0; i < heights.length; i++) {
            float h = heights[i];
            // With keepWithNext, the next block's height is added only for the break test; y still
            // grows by the block's own height. A non-null keepWithNext must be at least as long as
            // heights.
            if (keepWithNext != null && keepWithNext[i] && i + 1 < heights.length) {
                h += heights[i + 1];
            }
            // A block that already starts a page never triggers another break, so an oversized
            // block sits alone on its page.
            boolean newPage = starts.get(starts.size() - 1) == i;
            // Example with a page height of 100 and heights {40, 50, 30}: y reaches 40, then 90;
            // 30 + 90 > 100, so a page starts at 2, giving [0, 2].
            if (!newPage && Math.min(h, pageHeight) + y > pageHeight) {
                starts.add(i);
                y = 0;
            }
            y += heights[i];
        }
        return starts;
    }

    /**
     * A safe PDF filename: short, simple ASCII, and no path component.
     * Returns null to reject.
     */
    public static String safePdfName(String s) {
        // Null or anything over 80 characters is rejected.
        if (s == null || s.length() > 80) return null;
        // The name must be one or more dot-separated runs of ASCII letters, digits, '_' or '-',
        // ending in lowercase ".pdf". "noche_1.pdf" passes, while "a..pdf" or anything with '/'
        // fails.
        if (!s.matches("[A-Za-z0-9_\\-]+(\\.[A-Za-z0-9_\\-]+)*\\.pdf")) return null;
        return s;
    }
}
