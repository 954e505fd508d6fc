package app.datamatrix;

import a4.a_2;
import a4.f_2;
import a4.g_2;
import a4.u_2;

import java.util.Map;

import n4.e_2;
import n4.i_2;
import n4.j_2;
import n4.k_2;
import n4.l_2;

/**
 * Produces the Data Matrix bit matrix in four steps: encoding, error correction, placement, then
 * edge drawing and scaling.
 */
public final class DataMatrixWriter implements u_2 {

    /**
     * Encode contents to a bit matrix
     *
     * @param contents       The contents to encode
     * @param format         The format to encode the contents to
     * @param width          The preferred width in pixels
     * @param height         The preferred height in pixels
     * @param hints          Additional parameters to supply to the encoder.
     */
    @Override
    public h4.b_2 a(
            String contents,
            a_2 format,
            int width,
            int height,
            Map<g_2, ?> hints
    ) {

        // A null contents throws NullPointerException here, before any other check.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != a_2.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        // Zero is accepted and yields the symbol at one pixel per module, because scaleToSize
        // falls back to the natural size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Try to get force shape & min / max size
        l_2 shape = l_2.FORCE_NONE;
        f_2 minSize = null;
        f_2 maxSize = null;
        if (hints != null) {
            // Hint values are cast without a check, so a value of the wrong type throws
            // ClassCastException.
            l_2 requestedShape = (l_2) hints.get(g_2.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            f_2 requestedMinSize = (f_2) hints.get(g_2.MIN_SIZE);
            if (requestedMinSize != null) {
                minSize = requestedMinSize;
            }
            f_2 requestedMaxSize = (f_2) hints.get(g_2.MAX_SIZE);
            if (requestedMaxSize != null) {
                maxSize = requestedMaxSize;
            }
        }

        //1. step: Data encodation
        String encoded = j_2.b(contents, shape, minSize, maxSize);

        // The symbol is picked from the encoded length, so it must come after step 1. It uses the
        // same shape and size limits as the encoder.
        k_2 symbolInfo = k_2.l(
                encoded.length(), shape, minSize, maxSize, true);

        //2. step: ECC generation
        String codewords = i_2.b(encoded, symbolInfo);

        //3. step: Module placement in Matrix
        e_2 placement = new e_2(codewords, symbolInfo.h(), symbolInfo.g());
        // This runs before encodeModules reads placement.e(x, y).
        placement.h();

        //4. step: low-level encoding
        return encodeModules(placement, symbolInfo, width, height);
    }

    /**
     * Encode the given symbol info to a bit matrix.
     *  @param placement  The DataMatrix placement.
     * @param symbolInfo The symbol info to encode.
     * @param width      The required width (in pixels) of the symbol bit matrix.
     * @param height     The required height (in pixels) of the symbol bit matrix.
     */
    private static h4.b_2 encodeModules(e_2 placement, k_2 symbolInfo, final int width, final int height) {

        // These counts cover data modules only. j() and i() must also leave room for one edge
        // module on each side of every region, as the loop writes them.
        final int symbolWidth = symbolInfo.h();
        final int symbolHeight = symbolInfo.g();

        d5.b_2 matrix = new d5.b_2(symbolInfo.j(), symbolInfo.i());

        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            // symbolInfo.e is the region height. Example: symbolHeight 12 and e 12 give 14 matrix
            // rows: top edge, 12 data rows, bottom edge.
            if ((y % symbolInfo.e) == 0) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.j(); x++) {
                    matrix.g(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (int x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.d) == 0) {
                    matrix.g(matrixX, matrixY, true);
                    matrixX++;
                }
                matrix.g(matrixX, matrixY, placement.e(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.d) == (symbolInfo.d - 1)) {
                    // The right edge alternates with y, while the top edge alternates with x.
                    matrix.g(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.e) == (symbolInfo.e - 1)) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.j(); x++) {
                    matrix.g(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }
        return scaleToSize(matrix, width, height);
    }

    /**
     * Scale the matrix for the output symbol.
     *
     * @param matrix The matrix containing the raw symbol.
     * @param width The width requested for the matrix.
     * @param height The height requested for the matrix.
     */
    private static h4.b_2 scaleToSize(d5.b_2 matrix, final int width, final int height) {

        int matrixWidth = matrix.e();
        int matrixHeight = matrix.d();
        // Example: a 14x14 symbol at 100x100 gives scale 7. It is drawn at 98 pixels, with offset
        // 1 on each side.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);
        int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int offsetX = (outputWidth - matrixWidth * scale) / 2;
        int offsetY = (outputHeight - matrixHeight * scale) / 2;

        h4.b_2 output;
        // If either requested side is smaller than the symbol, the output is exactly one pixel per
        // module. In that case scale is already 1 and the offsets are forced to 0.
        if (height < matrixHeight || width < matrixWidth) {
            output = new h4.b_2(matrixWidth, matrixHeight);
            offsetX = 0;
            offsetY = 0;
        } else {
            output = new h4.b_2(width, height);
        }
        output.b();
        for (int matrixY = 0, outputY = offsetY; matrixY < matrixHeight; matrixY++, outputY += scale) {
            // Write the contents of this row of the barcode
            for (int matrixX = 0, outputX = offsetX; matrixX < matrixWidth; matrixX++, outputX += scale) {
                // Each cell that reads 1 becomes a scale x scale square; all other cells are left
                // as output.b() set them.
                if (matrix.b(matrixX, matrixY) == 1) {
                    output.r(outputX, outputY, scale, scale);
                }
            }
        }
        return output;
    }

}
