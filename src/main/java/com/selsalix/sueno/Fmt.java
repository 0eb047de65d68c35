/*
 * Builds the Spanish strings the UI shows: durations, percents, greetings and a sanitized name. It
 * also works out the next time a given clock time occurs.
 */
package com.selsalix.sueno;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Formateo de textos para la UI. */
public final class Fmt {
    private Fmt() {}

    /** Duración en minutos como "7 h 42 min" / "38 min" / "1 h". */
    public static String hm(int m) {
        // Negative input shows as "0 min". 462 gives "7 h 42 min", and 60 gives "1 h".
        if (m < 0) m = 0;
        int h = m / 60, min = m % 60;
        if (h == 0) return min + " min";
        return min == 0 ? h + " h" : h + " h " + min + " min";
    }

    /** 0.91 -> "91 %" */
    public static String pct(double r) {
        return Math.round(r * 100) + " %";
    }

    /** Saludo por hora del día: "Buenas noches, <nombre>". */
    public static String greet(int hour, String nombre) {
        // 5–11 is morning, 12–18 is afternoon, and everything else, including 0–4, is night.
        String g = hour >= 5 && hour < 12 ? "Buenos días"
                : hour >= 12 && hour < 19 ? "Buenas tardes" : "Buenas noches";
        return nombre == null || nombre.trim().isEmpty() ? g : g + ", " + nombre.trim();
    }

    /** "<nombre>, dormiste 7 h 42 min" (o, sin nombre, "Dormiste 7 h 42 min"). */
    public static String slept(String nombre, int minutosEnCama) {
        String n = nombre == null ? "" : nombre.trim();
        return (n.isEmpty() ? "Dormiste " : n + ", dormiste ") + hm(minutosEnCama);
    }

    /** Nombre saneado para mostrarlo (sin controles, ascii dañino; ≤30 chars). */
    public static String cleanName(String s) {
        if (s == null) return "";
        // Removes control characters, < > and ", trims, and collapses whitespace runs to one
        // space. After the cut to 30 chars it trims again, since a cut can end on a space.
        String t = s.replaceAll("[\\p{Cntrl}<>\"]", "").trim().replaceAll("\\s+", " ");
        return t.length() > 30 ? t.substring(0, 30).trim() : t;
    }

    /** Próximo instante "h:m" estrictamente después de nowMs, en la zona
     *  dada. Devuelve epoch millis. */
    public static long nextAt(long nowMs, int h, int m, ZoneId tz) {
        ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(tz);
        ZonedDateTime hoy = now.toLocalDate().atTime(h, m).atZone(tz);
        // A match exactly at now moves to tomorrow. With now at 23:00 and h=7, the result is
        // tomorrow at 07:00. In a daylight-saving gap, atZone moves the local time forward.
        ZonedDateTime sig = hoy.isAfter(now) ? hoy : now.toLocalDate().plusDays(1).atTime(h, m).atZone(tz);
        return sig.toInstant().toEpochMilli();
    }
}
