/*
 * Replaces PdfDocument's native calls for tests: each page is a white bitmap at twice its point
 * size, drawn through a scaled raster canvas and kept in a static map under its document handle.
 * writeTo turns those bitmaps into a PDF where each page is one deflated RGB image.
 */
package com.rallerel.vadim.sales_system.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in for Android's PDF renderer: replaces PdfDocument's native part, which
 * Robolectric lacks (its native runtime has no Skia PDF backend, so the stock class fails with
 * "document is closed!"). Each page's Canvas is a real native raster canvas over a Bitmap (needs
 * {@code @GraphicsMode(NATIVE)}); writeTo() emits a minimal PDF with one image per page.
 * Registered for every run in src/test/resources/robolectric.properties ({@code shadows=}).
 */
@Implements(PdfDocument.class)
public class RasterPdfDocumentShadow {
    /** pixels per PDF point */
    private static final int SCALE = 2;

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, List<Bitmap>> DOCS = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long handle = NEXT.getAndIncrement();
        DOCS.put(handle, new ArrayList<>());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Bitmap page = Bitmap.createBitmap(pageWidth * SCALE, pageHeight * SCALE, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        DOCS.get(doc).add(page);
        // A native canvas owned only by the PdfCanvas that PdfDocument wraps around it.
        long canvas = ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nScale",
                ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, (float) SCALE),
                ClassParameter.from(float.class, (float) SCALE));
        return canvas;
    }

    /**
     * Does nothing here, since the page bitmap already holds whatever was drawn.
     */
    @Implementation
    protected void nativeFinishPage(long doc) {}

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        // Writes the whole PDF at once and leaves the chunk buffer unused, unlike the platform's
        // native code, which copies output through it.
        out.write(toPdf(DOCS.get(doc)));
        out.flush();
    }

    @Implementation
    protected void nativeClose(long doc) {
        List<Bitmap> pages = DOCS.remove(doc);
        if (pages != null) pages.forEach(Bitmap::recycle);
    }

    /** The bitmaps of the document's pages, e.g. to save them as PNG. */
    public static List<Bitmap> pagesOf(long doc) {
        return DOCS.get(doc);
    }

    static byte[] toPdf(List<Bitmap> pages) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        // objects: 1 catalog, 2 pages, then per page i: page 3+3i, content 4+3i, image 5+3i
        write(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
        for (int i = 0; i < n; i++) {
            Bitmap b = pages.get(i);
            int pw = b.getWidth() / SCALE, ph = b.getHeight() / SCALE;
            int page = 3 + 3 * i, content = page + 1, image = page + 2;
            offsets.add(pdf.size());
            write(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph
                    + "] /Resources << /XObject << /Im0 " + image + " 0 R >> >> /Contents "
                    + content + " 0 R >>\nendobj\n");
            byte[] draw = ("q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q\n").getBytes(StandardCharsets.US_ASCII);
            offsets.add(pdf.size());
            write(pdf, content + " 0 obj\n<< /Length " + draw.length + " >>\nstream\n");
            pdf.write(draw);
            write(pdf, "endstream\nendobj\n");
            // Unlike the platform's PDF, where drawn text and shapes stay vector, each page here
            // is a single image.
            byte[] rgb = deflate(rgb(b));
            offsets.add(pdf.size());
            write(pdf, image + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + b.getWidth()
                    + " /Height " + b.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                    + " /Filter /FlateDecode /Length " + rgb.length + " >>\nstream\n");
            pdf.write(rgb);
            write(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, x.toString());
        return pdf.toByteArray();
    }

    private static byte[] rgb(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3];
        for (int i = 0, j = 0; i < px.length; i++) {
            int c = px[i];
            int a = Color.alpha(c);
            // composite on white
            out[j++] = (byte) ((Color.red(c) * a + 255 * (255 - a)) / 255);
            out[j++] = (byte) ((Color.green(c) * a + 255 * (255 - a)) / 255);
            out[j++] = (byte) ((Color.blue(c) * a + 255 * (255 - a)) / 255);
        }
        return out;
    }

    private static byte[] deflate(byte[] data) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
