/*
 * Serves generated PDF reports to other apps through content URIs made of this authority and a
 * single file-name segment, reading only from PdfReport.reportsDir. uriFor builds such a URI from
 * a file, and file() maps one back. file() refuses any URI that isn't one segment, whose name
 * ReportText.safePdfName rejects, or that resolves outside the directory. openFile gives a
 * read-only descriptor, query answers the OpenableColumns name and size, and every write operation
 * throws.
 */
package com.selsalix.sueno;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only content provider over ONLY the reports dir.
 */
public class ReportProvider extends ContentProvider {
    static final String AUTHORITY = "com.selsalix.sueno.reports";

    /**
     * Only the file's name is used, so the file must sit directly in the reports dir for file() to
     * find it.
     */
    static Uri uriFor(File pdf) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(pdf.getName()).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        // safePdfName returns null for names it rejects; that case and a URI with extra segments
        // both end as not found.
        String name = ReportText.safePdfName(uri.getLastPathSegment());
        if (name == null || uri.getPathSegments().size() != 1)
            throw new FileNotFoundException("bad name");
        File dir = PdfReport.reportsDir(getContext());
        File f = new File(dir, name);
        try { // canonical-parent check keeps the file inside the reports dir
            // Comparing canonical forms resolves links and relative parts, so a name that lands in
            // another directory fails even if it passed the name check.
            if (!f.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()))
                throw new FileNotFoundException("bad path");
        } catch (IOException e) { throw new FileNotFoundException("bad path"); }
        if (!f.isFile()) throw new FileNotFoundException(name);
        return f;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/pdf"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode is accepted as read; any mode other than "r", including "rw", is refused.
        if (mode != null && !"r".equals(mode)) throw new SecurityException("read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
        // Unknown or rejected files give a null cursor instead of an exception.
        File f; try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        if (cols == null) cols = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        String[] n = new String[cols.length]; Object[] v = new Object[cols.length];
        int k = 0;
        // Only the two OpenableColumns are answered; other requested columns are skipped and the
        // arrays trimmed to the k matches. The single row may therefore have fewer columns than
        // asked, or none.
        for (String c : cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) { n[k] = c; v[k++] = f.getName(); }
            else if (OpenableColumns.SIZE.equals(c)) { n[k] = c; v[k++] = f.length(); }
        }
        String[] ns = new String[k]; Object[] vs = new Object[k];
        System.arraycopy(n, 0, ns, 0, k); System.arraycopy(v, 0, vs, 0, k);
        MatrixCursor c = new MatrixCursor(ns, 1); c.addRow(vs);
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException("read-only"); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("read-only"); }
}
