package app.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

/**
 * Reads a Data Matrix code in one of two ways. With the PURE_BARCODE hint it samples the bits
 * straight from the image; otherwise it goes through the Detector path. One decoder instance serves
 * every call.
 */
public final class DataMatrixReader implements Reader {

    /**
     * The pure path reports no corner points. A zero-length array has nothing to change, so one
     * instance serves every result.
     */
    private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

    private final Decoder decoder = new Decoder();

    /**
     * Locates and decodes a Data Matrix code in an image.
     *
     * @return the decoded result
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        // Passing no hints means this entry point always takes the detector path.
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key counts; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.getBlackMatrix());
            decoderResult = decoder.decode(bits);
            points = EMPTY_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            decoderResult = decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        }
        Result result =
                new Result(
                        decoderResult.getText(),
                        decoderResult.getRawBytes(),
                        points,
                        BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        // These entries are set only when the decoder supplied a value, so callers must treat a
        // missing key as "not available".
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * This method detects a code in a "pure" image -- that is, pure monochrome image
     * which contains only an unrotated, unskewed, image of a code, with some white border
     * around it.
     *
     * @param image image
     * @return the modules of the code sampled into a new bit matrix
     * @throws NotFoundException if a Data Matrix code cannot be found
     */
    private static BitMatrix extractPureBits(BitMatrix image) {
        try {
            int[] leftTopBlack = image.getTopLeftOnBit();
            int[] rightBottomBlack = image.getBottomRightOnBit();
            if (leftTopBlack == null || rightBottomBlack == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            // The module size is the length of the black run that starts at leftTopBlack.
            int moduleSize = measureModuleSize(leftTopBlack, image);

            int top = leftTopBlack[1];
            int bottom = rightBottomBlack[1];
            int left = leftTopBlack[0];
            int width = rightBottomBlack[0] - left + 1;
            int height = bottom - top + 1;

            // Push in the "border" by half the module width so that we start
            // sampling in the middle of the module. Just in case the image is a
            // little off, this will help recover.
            int borderWidth = (width / moduleSize);
            int borderHeight = (height / moduleSize);
            // Either count is zero when the black box is narrower or shorter than one module, and
            // then there is nothing to sample.
            if (borderWidth <= 0 || borderHeight <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            // Example: moduleSize 4 and width 40 give 10 columns, sampled at left+2, left+6, …,
            // left+38, the centre of each module.
            int sampleDimension = moduleSize / 2;
            top += sampleDimension;
            left += sampleDimension;

            // Now just read off the bits
            BitMatrix bits = new BitMatrix(borderWidth, borderHeight);
            for (int y = 0; y < borderHeight; y++) {
                int iOffset = top + y * moduleSize;
                for (int x = 0; x < borderWidth; x++) {
                    if (image.get(left + x * moduleSize, iOffset)) {
                        bits.set(x, y);
                    }
                }
            }
            return bits;
        } catch (Throwable thrown) {
            // Lets the checked NotFoundException leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }

    private static int measureModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
        // Just follow along the border until we reach a non-black pixel
        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        // x stops at the first pixel for which get() is false, or at the image width.
        while (x < width && image.get(x, y)) {
            x++;
        }
        // A run that reaches the right edge leaves no end to measure from, so the image is
        // rejected.
        if (x == width) {
            throw NotFoundException.getNotFoundInstance();
        }

        int moduleSize = x - leftTopBlack[0];
        // Zero means the pixel at leftTopBlack itself failed get().
        if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        return moduleSize;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is rethrown as it is. The return
        // type exists only so callers can write "throw rethrow(...)".
        throw (T) thrown;
    }

}
