/*
 * Builds Spanish labels and export file names for sessions from epoch-millisecond times in a given
 * zone, using fixed day and month arrays rather than locale formatting. isNap classifies a session
 * by its local start hour, and both title and pdfName branch on it.
 */
package com.selsalix.sueno;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/**
 * Etiquetas de noche/siesta. Nombres de día y mes en español, independientes
 * del Locale del dispositivo.
 *
 * <p>
 * Un inicio entre NAP_FROM y NAP_TO es siesta; si no, la noche se fecha con el
 * día de (inicio − 12 h), así una noche que cruza medianoche conserva su día:
 * × inicio de 13:00, mié 13 → "Siesta del mié 13 …"
 * × inicio de 23:00, lun 13 + fin de mar 14 → "Noche del lun 13 → mar 14 …"
 */
public final class Titles {
    private Titles() {
    }

    static final String[] DAYS = { "dom", "lun", "mar", "mié", "jue", "vie", "sáb" }; // index 0 = domingo
    static final String[] MONTHS = { "ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov",
            "dic" };

    // Ventana de siesta: inicio entre estas horas ⇒ siesta.
    public static final int NAP_FROM = 10, NAP_TO = 18;

    static ZonedDateTime z(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone);
    }

    static String dow(ZonedDateTime z) {
        return DAYS[z.getDayOfWeek().getValue() % 7]; // DayOfWeek ISO: 1=lun … 7=dom ⇒ %7: dom=0 … sáb=6
    }

    public static boolean isNap(long start, ZoneId zone) {
        int h = z(start, zone).getHour();
        // The hour range is half-open: starts from 10:00 through 17:59 are naps, and a start at
        // 18:00 counts as a night.
        return h >= NAP_FROM && h < NAP_TO;
    }

    public static String title(long start, long end, ZoneId zone) {
        if (isNap(start, zone)) {
            ZonedDateTime s = z(start, zone);
            return "Siesta del " + dow(s) + " " + s.getDayOfMonth() + " " + MONTHS[s.getMonthValue() - 1];
        }
        // Shifting back 12 hours dates an after-midnight start to the evening before: a 01:00
        // start on Tue 14 becomes 13:00 Mon 13, giving "Noche del lun 13 → mar 14" when the
        // session ends on the 14th.
        ZonedDateTime a = z(start - 12 * 3_600_000L, zone); // cae en el "día" correcto
        ZonedDateTime b = z(end, zone);
        // Only day-of-month is compared, and the month shown is always taken from the end time.
        String span = a.getDayOfMonth() == b.getDayOfMonth() ? ""
                : " → " + dow(b) + " " + b.getDayOfMonth();
        return "Noche del " + dow(a) + " " + a.getDayOfMonth() + span + " " + MONTHS[b.getMonthValue() - 1];
    }

    /** Hora local en formato de 12 horas. */
    public static String clock(long millis, ZoneId zone) {
        ZonedDateTime z = z(millis, zone);
        int h = z.getHour();
        int m = z.getMinute();
        String ap = h < 12 ? "a. m." : "p. m.";
        // Hour 0 prints as 12 and minutes are zero-padded: 00:05 → "12:05 a. m.", 13:07 → "1:07 p.
        // m.".
        return (h % 12 == 0 ? 12 : h % 12) + ":" + (m < 10 ? "0" : "") + m + " " + ap;
    }

    /** Nombre de una exportación: SuenoScope_YYYY-MM-DD[_siesta].pdf. */
    public static String pdfName(long start, long end, ZoneId zone) {
        // Dated by the end time, or by the start when end is 0 or below. Locale.ROOT keeps the
        // zero-padded digits ASCII, so month 3 prints as "03".
        ZonedDateTime z = z(end > 0 ? end : start, zone);
        return String.format(Locale.ROOT, "SuenoScope_%04d-%02d-%02d%s.pdf",
                z.getYear(), z.getMonthValue(), z.getDayOfMonth(), isNap(start, zone) ? "_siesta" : "");
    }
}
