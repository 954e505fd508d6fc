/*
 * Round-trips text through the app.datamatrix writer and reader using zxing image types. It also
 * checks that the writer refuses a non-DataMatrix format and empty text.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.datamatrix.DataMatrixReader;
import app.datamatrix.DataMatrixWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import java.util.Collections;
import org.junit.Test;

/** The app.datamatrix writer and reader. */
public class DataMatrixTest {

    /**
     * Paints set modules black and the rest white in row-major order, then lets HybridBinarizer
     * threshold the pixels back into bits, as it would a scanned image.
     */
    private static BinaryBitmap image(BitMatrix m) {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), px)));
    }

    @Test
    public void encodesAndDecodesBothWays() throws Exception {
        String text = "Goods 4607001234567 qty=12.5";
        // 210x210 leaves a white margin (quiet zone) around the scaled symbol
        BitMatrix matrix = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 210, 210);
        assertEquals(210, matrix.getWidth());
        int[] box = matrix.getEnclosingRectangle();
        // getEnclosingRectangle gives left, top, width and height, so this proves white space on
        // the left, top and right; the bottom is not checked.
        assertEquals(true, box[0] > 0 && box[1] > 0 && box[0] + box[2] < 210);

        DataMatrixReader reader = new DataMatrixReader();
        // With PURE_BARCODE the reader treats the image as the symbol alone; the second decode
        // below has no hint and must locate the symbol itself.
        assertEquals(text, reader.decode(image(matrix),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
        com.google.zxing.Result detected = reader.decode(image(matrix));
        assertEquals(text, detected.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, detected.getBarcodeFormat());
        // Detection without the hint reports points where the symbol was found.
        assertEquals(true, detected.getResultPoints().length > 0);
    }

    @Test
    public void writerRejectsOtherFormatsAndEmptyText() {
        DataMatrixWriter writer = new DataMatrixWriter();
        try {
            writer.encode("abc", BarcodeFormat.QR_CODE, 50, 50);
            fail("QR_CODE accepted");
        } catch (IllegalArgumentException expected) { }
        try {
            writer.encode("", BarcodeFormat.DATA_MATRIX, 50, 50);
            fail("empty contents accepted");
        } catch (IllegalArgumentException expected) { }
    }
}
