/*
 * Lays out the report lines from ReportText.build as measured blocks and paints them onto
 * fixed-size PDF pages in the app's cache. write first turns each line into a Block holding a
 * paint, a row height, the padding above it and its wrapped text. It then passes the block heights
 * and keep flags to ReportText.paginate, which returns the first block index of every page. Each
 * page is framed by frame (background, header, footer with page count), and its blocks are drawn
 * top to bottom by draw, which picks a layout from the line's kind. The shared constants fix the
 * page size, the margins, the usable text band and the palette.
 */
package com.selsalix.sueno;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Paints the report text (ReportText assembly) onto A4 pages.
 */
final class PdfReport {
    /**
     * Page size in PDF points; M is the side margin and bounds every horizontal extent.
     */
    static final int W = 595, H = 842;
    static final float M = 40f;
    /**
     * CW is the text width between the margins, 595 - 80 = 515. TOP and BOTTOM bound the content
     * band, so each page holds 796 - 92 = 704 points of blocks, which is the height paginate
     * receives.
     */
    static final float CW = W - 2 * M, TOP = 92f, BOTTOM = H - 46f;
    /**
     * Colours are packed ARGB ints; LINE has a low alpha byte, so the footer rule is drawn
     * translucent.
     */
    static final int BG = 0xFF070B14, CARD = 0xFF0C1324, TXT = 0xFFE8F7FF;
    static final int MUT = 0xFF8FA4BC, MUT2 = 0xFF5A6E86, CYAN = 0xFF22E4FF;
    static final int VIOLET = 0xFF9B5CFF, MAG = 0xFFD640FF, LINE = 0x3322E4FF;

    private PdfReport() {}

    /**
     * Shared with ReportProvider, which resolves every served name against this same directory, so
     * both must agree on it.
     */
    static File reportsDir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "reports");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Replace previous exports, then return the new file (cache dir, no permission). */
    static File write(Context ctx, Night night, String name, ZoneId zone) throws Exception {
        File dir = reportsDir(ctx);
        // Every earlier export is deleted before writing, so the directory holds only what the
        // latest call wrote. listFiles returns null when the directory can't be listed, and then
        // nothing is removed.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        File out = new File(dir, Titles.pdfName(night.start, night.end, zone));

        // One Paint per line style, created once and shared by all blocks of that style; sizes are
        // in points.
        Paint pTitle = p(20, TXT, true);
        Paint pSub = p(11, MUT, false);
        Paint pSec = p(11, CYAN, true);
        Paint pBody = p(11, TXT, false);
        Paint pR = p(11, CYAN, true);
        Paint pVal = p(11, TXT, false);
        Paint pMuted = p(9.5f, MUT, false);
        Paint pH3 = p(15, TXT, true);
        // The right-hand value paint aligns right, so drawText at W - M ends the text exactly at
        // the margin.
        pSec.setLetterSpacing(0.12f);
        pR.setTextAlign(Paint.Align.RIGHT);

        List<Block> blocks = new ArrayList<>();
        for (ReportText.Line ln : ReportText.build(night, name, zone)) {
            Block b = new Block(); b.line = ln;
            // kind selects the font, row height and padding above the block. Only section headings
            // set keep, which is passed on to paginate.
            switch (ln.kind) {
                case ReportText.TITLE: b.lp = pTitle; b.lineH = 25; b.pad = 2; break;
                case ReportText.SUB: b.lp = pSub; b.lineH = 15; b.pad = 1; break;               // meta
                case ReportText.SECTION: b.lp = pSec; b.lineH = 15; b.pad = 20; b.keep = true; break;
                case ReportText.SCORE: b.lp = pH3; b.lineH = 20; b.pad = 16; break;             // score card
                case ReportText.ROW: b.lp = pBody; b.rp = pR; b.lineH = 15; b.pad = 4; break;   // key/value row
                case ReportText.SMALL: b.lp = pMuted; b.lineH = 13; b.pad = 1; break;           // footnote
                // Bullets and any kind not listed, such as TEXT, share the plain value style.
                case ReportText.BULLET:
                default: b.lp = pVal; b.lineH = 15; b.pad = 3; break;
            }
            // The score card draws its own two-tone number; everything else wraps as-is.
            float w = CW;
            // Key/value labels get 48% of CW (about 247 pt) and their values up to half. The score
            // card leaves 130 pt for its number, and bullets lose 14 pt to the dot indent.
            if (ln.kind == ReportText.ROW) w = CW * 0.48f;
            else if (ln.kind == ReportText.SCORE) w = CW - 130;
            else if (ln.kind == ReportText.BULLET) w = CW - 14;
            // Headings are upper-cased before wrapping so the measured widths match what is drawn.
            // Locale.ROOT keeps the case mapping independent of the device language.
            b.left = ReportText.wrap(ln.kind == ReportText.SECTION ? ln.text.toUpperCase(Locale.ROOT) : ln.text,
                    w, b.lp::measureText);
            int rows = b.left.size();
            // A value is wrapped only when the style has a right paint, which is ROW. If the
            // value wraps to more lines than the label, its row count wins.
            if (ln.right != null && b.rp != null) { b.right = ReportText.wrap(ln.right, CW * 0.5f, b.rp::measureText); rows = Math.max(rows, b.right.size()); }
            // Height is padding + rows × row height, plus 6 for a heading's underline or 18 for
            // the card's inner space. For example, a one-row heading is 20 + 15 + 6 = 41.
            b.h = b.pad + rows * b.lineH + (ln.kind == ReportText.SECTION ? 6 : 0) + (ln.kind == ReportText.SCORE ? 18 : 0);
            blocks.add(b);
        }
        // paginate sees only parallel arrays of heights and keep flags, and returns the index of
        // the first block on each page.
        float[] hs = new float[blocks.size()]; boolean[] ks = new boolean[blocks.size()];
        for (int i = 0; i < hs.length; i++) { hs[i] = blocks.get(i).h; ks[i] = blocks.get(i).keep; }
        List<Integer> pageStart = ReportText.paginate(hs, ks, BOTTOM - TOP);

        // A missing or undecodable logo is ignored; frame then starts the brand text at the
        // margin.
        Bitmap logo = null;
        try (InputStream in = ctx.getAssets().open("logo.png")) { logo = BitmapFactory.decodeStream(in); }
        catch (Exception ignore) { }

        // The document is closed in finally, so its resources are released even if drawing or
        // writing throws.
        PdfDocument doc = new PdfDocument();
        try {
            for (int pi = 0; pi < pageStart.size(); pi++) {
                // Page numbers are 1-based, and the page count is the size of pageStart, which
                // frame prints in the footer.
                PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(W, H, pi + 1).create());
                Canvas c = pg.getCanvas();
                frame(c, logo, pi + 1, pageStart.size());
                int from = pageStart.get(pi);
                // A page runs up to the next page's first block; the last page runs to the end of
                // the list.
                int to = pi + 1 < pageStart.size() ? pageStart.get(pi + 1) : blocks.size();
                float y = TOP;
                for (int i = from; i < to; i++) {
                    Block b = blocks.get(i);
                    // A heading that opens a page uses 4 pt instead of its 20 pt padding, so
                    // spacing meant to separate it from earlier content doesn't push it down.
                    float drawTop = y + (i == from && b.line.kind == ReportText.SECTION ? 4 : b.pad);
                    draw(c, b, drawTop);
                    // Advances by the block height minus its padding, since the padding is already
                    // in drawTop.
                    y = drawTop + (b.h - b.pad);
                }
                doc.finishPage(pg);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) { doc.writeTo(fos); }
        } finally { doc.close(); }
        return out;
    }

    /**
     * Precomputed layout of one report line: style paints, row height, padding, wrapped left and
     * right text, total height and the keep flag.
     */
    private static final class Block {
        ReportText.Line line; Paint lp, rp; float lineH, pad, h;
        List<String> left, right; boolean keep;
    }

    /**
     * Paints what every page shares: the full background, a top band fading out over 140 pt, the
     * logo and brand header, a gradient rule at y 74, and the footer text with "page n of total".
     */
    private static void frame(Canvas c, Bitmap logo, int pn, int total) {
        Paint bg = new Paint(); bg.setColor(BG); c.drawRect(0, 0, W, H, bg);
        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setShader(new LinearGradient(0, 0, 0, 140, 0x33123A5A, 0x00070B14, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, 140, band);
        float x = M;
        if (logo != null) {
            // The logo is scaled into a 42×42 box, and the brand text shifts right by 54 to leave
            // a 12 pt gap.
            c.drawBitmap(logo, null, new RectF(x, 24, x + 42, 66), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            x += 54;
        }
        Paint brand = p(20, CYAN, true);
        float bw = brand.measureText("SueñoScope");
        // The gradient spans exactly the measured brand width, so its colour stops fall on the
        // text whatever the font metrics.
        brand.setShader(new LinearGradient(x, 0, x + bw, 0, new int[]{CYAN, VIOLET, MAG}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        c.drawText("SueñoScope", x, 47, brand);
        Paint t = p(8, 0xFFB48CFF, true); t.setLetterSpacing(0.25f);
        c.drawText("BY NOCTURNE APPS", x, 61, t);
        Paint tag = p(9, MUT2, false); tag.setTextAlign(Paint.Align.RIGHT);
        c.drawText("Reporte de sueño", W - M, 47, tag);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setShader(new LinearGradient(M, 0, W - M, 0, new int[]{CYAN, VIOLET, MAG}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(M, 74, W - M, 75.5f, line);
        Paint rule = new Paint(); rule.setColor(LINE); c.drawRect(M, H - 34, W - M, H - 33.5f, rule);
        Paint foot = p(8, MUT2, false);
        c.drawText("SueñoScope · by Nocturne Apps · datos medidos en el teléfono, no es un diagnóstico médico", M, H - 20, foot);
        Paint pg = p(8, MUT2, false); pg.setTextAlign(Paint.Align.RIGHT);
        c.drawText("Página " + pn + " de " + total, W - M, H - 20, pg);
    }

    /**
     * Draws one block with its top at top. base puts the first baseline 78% of the row height
     * below it, and each later row sits one lineH lower.
     */
    private static void draw(Canvas c, Block b, float top) {
        ReportText.Line ln = b.line;
        float base = top + b.lineH * 0.78f;
        if (ln.kind == ReportText.SCORE) {
            // card + two-tone number (big cyan score, grey /100)
            Paint card = new Paint(Paint.ANTI_ALIAS_FLAG); card.setColor(CARD);
            // Card height covers the wrapped rows plus 18, matching the extra added to b.h. The
            // card extends 8 pt past each margin and 4 pt above top.
            float h = b.left.size() * b.lineH + 18;
            c.drawRoundRect(new RectF(M - 8, top - 4, W - M + 8, top + h), 12, 12, card);
            Paint bd = new Paint(Paint.ANTI_ALIAS_FLAG); bd.setStyle(Paint.Style.STROKE);
            bd.setStrokeWidth(0.8f); bd.setColor(0x5522E4FF);
            c.drawRoundRect(new RectF(M - 8, top - 4, W - M + 8, top + h), 12, 12, bd);
            for (int i = 0; i < b.left.size(); i++)
                c.drawText(b.left.get(i), M + 12, base + 9 + i * b.lineH, b.lp);
            Paint big = p(30, CYAN, true); big.setTextAlign(Paint.Align.RIGHT);
            // The "/100" suffix is stripped and redrawn separately in the small grey paint. For
            // example, "82/100" draws "82" big and "/100" after it.
            String num = ln.right != null ? ln.right.replace("/100", "") : "";
            Paint small = p(11, MUT, true); small.setTextAlign(Paint.Align.RIGHT);
            float wSuf = small.measureText("/100");
            float wNum = big.measureText(num);
            // The number's right edge sits 2 pt left of the suffix, which ends 4 pt inside the
            // margin. The gradient is laid over the number's measured width.
            float rightX = W - M - 4 - wSuf - 2;
            big.setShader(new LinearGradient(rightX - wNum, 0, rightX, 0, CYAN, VIOLET, Shader.TileMode.CLAMP));
            // The number's baseline sits 10 pt below the card's vertical middle.
            float ny = top + h / 2f + 10;
            c.drawText(num, rightX, ny, big);
            c.drawText("/100", W - M - 4, ny, small);
            return;
        }
        if (ln.kind == ReportText.SECTION) {
            for (int i = 0; i < b.left.size(); i++)
                c.drawText(b.left.get(i), M, base + i * b.lineH, b.lp);
            Paint u = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The underline sits 3 pt under the last text row, within the 6 pt added to a
            // heading's height.
            float uy = top + b.left.size() * b.lineH + 3;
            u.setShader(new LinearGradient(M, 0, W - M, 0, new int[]{0x9922E4FF, 0x669B5CFF, 0x00D640FF}, null, Shader.TileMode.CLAMP));
            c.drawRect(M, uy, W - M, uy + 0.8f, u);
            return;
        }
        float left = M;
        if (ln.kind == ReportText.BULLET) {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG); dot.setColor(CYAN);
            // The dot is centred 3.5 pt above the baseline, and the text is indented 14 pt to
            // match the reduced wrap width.
            c.drawCircle(M + 3, base - 3.5f, 1.8f, dot);
            left = M + 14;
        }
        for (int i = 0; i < b.left.size(); i++)
            c.drawText(b.left.get(i), left, base + i * b.lineH, b.lp);
        if (b.right != null)
            for (int i = 0; i < b.right.size(); i++)
                c.drawText(b.right.get(i), W - M, base + i * b.lineH, b.rp);
        if (ln.kind == ReportText.ROW) {
            Paint s = new Paint(); s.setColor(0x0FFFFFFF);
            // The divider goes 2 pt below the taller of the two columns.
            float sy = top + Math.max(b.left.size(), b.right == null ? 0 : b.right.size()) * b.lineH + 2;
            c.drawRect(M, sy, W - M, sy + 0.5f, s);
        }
    }

    /**
     * Builds an anti-aliased text paint; sp is the text size in points on the PDF canvas.
     */
    private static Paint p(float sp, int color, boolean bold) {
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        pt.setTextSize(sp); pt.setColor(color);
        pt.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return pt;
    }
}
