/*
 * Checks PDF export end to end. A saved night with forty events is opened from MainActivity's
 * list, and its export button must fire a chooser that wraps a send intent with a readable
 * ReportProvider URI. That URI must serve a named, non-empty PDF of more than one page, painted
 * with the report background. A second test checks that the provider answers only for report names
 * directly under its authority, and only for reading.
 */
package com.selsalix.sueno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.ZoneId;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {
    /**
     * Report URIs are this prefix followed by a file name.
     */
    static final String BASE = "content://" + ReportProvider.AUTHORITY + "/";

    /** Clicks the button whose text starts with prefix. */
    static boolean click(View v, String prefix) {
        // Depth-first search that stops at the first matching button; false means no button
        // matched.
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), prefix)) return true;
        return false;
    }

    @Test public void exportSharesTheNightsPdf() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ZoneId z = ZoneId.systemDefault();
        Night n = new Night();
        int L = 480;
        // 480 one-minute slots from the start.
        n.start = 1_710_021_600_000L; n.end = n.start + L * 60_000L;
        n.sndMax = new int[L]; n.sndSec = new int[L]; n.movSec = new int[L];
        for (int i = 0; i < 40; i++)   // enough events for several pages
            n.events.add(new Night.Ev(i % 3 == 0 ? Night.TALK : Night.SNORE, n.start + 600_000L * i, 4000, 20));
        n.notifs.add(new Night.Notif(n.start + 7_200_000L, "com.whatsapp", "WhatsApp", true, true, false));
        Analyzer.analyze(n, 480, z);
        Store.saveNight(c, n);

        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Matched by prefix, since the row text also carries the score.
        assertTrue(click(a.getWindow().getDecorView(), Titles.title(n.start, n.end, z)));
        assertTrue(click(a.getWindow().getDecorView(), "Exportar PDF"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The flag lets the receiving app read the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(ReportProvider.AUTHORITY, u.getAuthority());

        ContentResolver cr = c.getContentResolver();
        // The cursor's first two columns are read as the display name and the size.
        try (Cursor q = cr.query(u, null, null, null, null)) {
            assertTrue(q.moveToFirst());
            assertEquals(Titles.pdfName(n.start, n.end, z), q.getString(0));
            assertTrue(q.getLong(1) > 0);
        }
        byte[] pdf;
        try (java.io.InputStream in = cr.openInputStream(u)) { pdf = in.readAllBytes(); }
        // A PDF file begins with the bytes %PDF.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        try (PDDocument d = Loader.loadPDF(pdf)) {
            assertTrue(d.getNumberOfPages() > 1);
            // painted, not blank: the page background at its bottom-left corner
            assertEquals(PdfReport.BG, new PDFRenderer(d).renderImage(0).getRGB(5, PdfReport.H - 5));
        }
    }

    @Test public void providerServesOnlyReportNamesReadOnly() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ContentResolver cr = c.getContentResolver();
        File dir = PdfReport.reportsDir(c);
        // Both files exist in the reports directory, so only the shape of the URI decides the
        // outcome.
        assertTrue(new File(dir, "a.pdf").createNewFile());
        assertTrue(new File(dir, "notas.txt").createNewFile());
        // Both files exist: the extra segment and the rejected name alone make them not found.
        assertNull(cr.query(Uri.parse(BASE + "x/a.pdf"), null, null, null, null));
        assertNull(cr.query(Uri.parse(BASE + "notas.txt"), null, null, null, null));
        // Opening a rejected name fails as not found.
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(Uri.parse(BASE + "notas.txt")));
        // Write mode is refused even for a name the provider serves.
        assertThrows(SecurityException.class, () -> cr.openFileDescriptor(Uri.parse(BASE + "a.pdf"), "w"));
    }
}
