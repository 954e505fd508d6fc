package app.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Map;

/**
 * Produces the Data Matrix bit matrix in four steps: encoding, error correction, placement, then
 * edge drawing and scaling.
 */
public final class DataMatrixWriter implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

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
    public BitMatrix encode(
            String contents,
            BarcodeFormat format,
            int width,
            int height,
            Map<EncodeHintType, ?> hints
    ) {

        // A null contents throws NullPointerException here, before any other check.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        // Zero is accepted and yields the symbol at one pixel per module, because scaleToSize
        // falls back to the natural size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Try to get force shape & min / max size
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        if (hints != null) {
            // Hint values are cast without a check, so a value of the wrong type throws
            // ClassCastException.
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
            if (requestedMinSize != null) {
                minSize = requestedMinSize;
            }
            Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
            if (requestedMaxSize != null) {
                maxSize = requestedMaxSize;
            }
        }

        //1. step: Data encodation
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

        // The symbol is picked from the encoded length, so it must come after step 1. It uses the
        // same shape and size limits as the encoder.
        SymbolInfo symbolInfo = SymbolInfo.lookup(
                encoded.length(), shape, minSize, maxSize, true);

        //2. step: ECC generation
        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

        //3. step: Module placement in Matrix
        DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
        // This runs before encodeModules reads placement.getBit(x, y).
        placement.place();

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
    private static BitMatrix encodeModules(DefaultPlacement placement, SymbolInfo symbolInfo, final int width, final int height) {

        // These counts cover data modules only. getSymbolWidth() and getSymbolHeight() must also leave room for one edge
        // module on each side of every region, as the loop writes them.
        final int symbolWidth = symbolInfo.getSymbolDataWidth();
        final int symbolHeight = symbolInfo.getSymbolDataHeight();

        ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            // symbolInfo.matrixHeight is the region height. Example: symbolHeight 12 and matrixHeight 12 give 14 matrix
            // rows: top edge, 12 data rows, bottom edge.
            if ((y % symbolInfo.matrixHeight) == 0) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (int x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.matrixWidth) == 0) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrix.set(matrixX, matrixY, placement.getBit(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
                    // The right edge alternates with y, while the top edge alternates with x.
                    matrix.set(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, true);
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
    private static BitMatrix scaleToSize(ByteMatrix matrix, final int width, final int height) {

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Example: a 14x14 symbol at 100x100 gives scale 7. It is drawn at 98 pixels, with offset
        // 1 on each side.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);
        int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int offsetX = (outputWidth - matrixWidth * scale) / 2;
        int offsetY = (outputHeight - matrixHeight * scale) / 2;

        BitMatrix output;
        // If either requested side is smaller than the symbol, the output is exactly one pixel per
        // module. In that case scale is already 1 and the offsets are forced to 0.
        if (height < matrixHeight || width < matrixWidth) {
            output = new BitMatrix(matrixWidth, matrixHeight);
            offsetX = 0;
            offsetY = 0;
        } else {
            output = new BitMatrix(width, height);
        }
        output.clear();
        for (int matrixY = 0, outputY = offsetY; matrixY < matrixHeight; matrixY++, outputY += scale) {
            // Write the contents of this row of the barcode
            for (int matrixX = 0, outputX = offsetX; matrixX < matrixWidth; matrixX++, outputX += scale) {
                // Each cell that reads 1 becomes a scale x scale square; all other cells are left
                // as output.clear() set them.
                if (matrix.get(matrixX, matrixY) == 1) {
                    output.setRegion(outputX, outputY, scale, scale);
                }
            }
        }
        return output;
    }

}
