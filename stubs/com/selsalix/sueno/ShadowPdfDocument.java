/*
 * Stand-in for the device's PDF renderer under Robolectric, which has no native side for
 * PdfDocument. Each page is a Bitmap of the page's size that the page's Canvas paints on (native
 * graphics), and writeTo puts the pages into a real PDF through Apache PDFBox, one full-page image
 * each, so PdfReport's own code runs unchanged.
 */
package com.selsalix.sueno;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    // Pages by document handle; nativeStartPage is static and only gets the handle.
    private static final Map<Long, List<Bitmap>> DOCS = new HashMap<>();
    private static long next;

    @Implementation
    protected long nativeCreateDocument() {
        DOCS.put(++next, new ArrayList<>());
        return next;
    }

    /** PdfCanvas wraps the returned native canvas: a raster canvas on the new page's bitmap. */
    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) throws Exception {
        Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        DOCS.get(doc).add(page);
        Method init = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        init.setAccessible(true);
        return (long) init.invoke(null, page.getNativeInstance());
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bm : DOCS.get(doc)) {
                int w = bm.getWidth(), h = bm.getHeight();
                int[] px = new int[w * h];
                bm.getPixels(px, 0, w, 0, 0, w, h);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                img.setRGB(0, 0, w, h, px, 0, w);
                PDPage pg = new PDPage(new PDRectangle(w, h));
                pdf.addPage(pg);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, pg)) {
                    cs.drawImage(LosslessFactory.createFromImage(pdf, img), 0, 0, w, h);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long doc) {
        for (Bitmap bm : DOCS.remove(doc)) bm.recycle();
    }
}
