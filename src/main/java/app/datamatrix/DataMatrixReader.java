package app.datamatrix;

import a4.a_2;
import a4.c_2;
import a4.e_2;
import a4.m_2;
import a4.o_2;
import a4.q_2;
import a4.r_2;
import a4.s_2;

import h4.g_2;

import java.util.List;
import java.util.Map;

import l4.d_2;

/**
 * Reads a Data Matrix code in one of two ways. With the PURE_BARCODE hint it samples the bits
 * straight from the image; otherwise it goes through the m4.a_2 path. One decoder instance serves
 * every call.
 */
public final class DataMatrixReader implements o_2 {

    /**
     * The pure path reports no corner points. A zero-length array has nothing to change, so one
     * instance serves every result.
     */
    private static final s_2[] EMPTY_POINTS = new s_2[0];

    private final d_2 decoder = new d_2();

    /**
     * Locates and decodes a Data Matrix code in an image.
     *
     * @return the decoded result
     */
    @Override
    public q_2 b(c_2 image) {
        // Passing no hints means this entry point always takes the detector path.
        return a(image, null);
    }

    @Override
    public q_2 a(c_2 image, Map<e_2, ?> hints) {
        h4.e_2 decoderResult;
        s_2[] points;
        // Only the presence of the key counts; its value is never read.
        if (hints != null && hints.containsKey(e_2.PURE_BARCODE)) {
            h4.b_2 bits = extractPureBits(image.a());
            decoderResult = decoder.b(bits);
            points = EMPTY_POINTS;
        } else {
            g_2 detectorResult = new m4.a_2(image.a()).b();
            decoderResult = decoder.b(detectorResult.a());
            points = detectorResult.b();
        }
        q_2 result =
                new q_2(
                        decoderResult.h(),
                        decoderResult.e(),
                        points,
                        a_2.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.a();
        // These entries are set only when the decoder supplied a value, so callers must treat a
        // missing key as "not available".
        if (byteSegments != null) {
            result.h(r_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(r_2.ERROR_CORRECTION_LEVEL, ecLevel);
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
     * @throws m_2 if a Data Matrix code cannot be found
     */
    private static h4.b_2 extractPureBits(h4.b_2 image) {
        try {
            int[] leftTopBlack = image.n();
            int[] rightBottomBlack = image.j();
            if (leftTopBlack == null || rightBottomBlack == null) {
                throw m_2.a();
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
                throw m_2.a();
            }
            // Example: moduleSize 4 and width 40 give 10 columns, sampled at left+2, left+6, …,
            // left+38, the centre of each module.
            int sampleDimension = moduleSize / 2;
            top += sampleDimension;
            left += sampleDimension;

            // Now just read off the bits
            h4.b_2 bits = new h4.b_2(borderWidth, borderHeight);
            for (int y = 0; y < borderHeight; y++) {
                int iOffset = top + y * moduleSize;
                for (int x = 0; x < borderWidth; x++) {
                    if (image.h(left + x * moduleSize, iOffset)) {
                        bits.q(x, y);
                    }
                }
            }
            return bits;
        } catch (Throwable thrown) {
            // Lets the checked m_2 leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }

    private static int measureModuleSize(int[] leftTopBlack, h4.b_2 image) throws m_2 {
        // Just follow along the border until we reach a non-black pixel
        int width = image.o();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        // x stops at the first pixel for which h() is false, or at the image width.
        while (x < width && image.h(x, y)) {
            x++;
        }
        // A run that reaches the right edge leaves no end to measure from, so the image is
        // rejected.
        if (x == width) {
            throw m_2.a();
        }

        int moduleSize = x - leftTopBlack[0];
        // Zero means the pixel at leftTopBlack itself failed h().
        if (moduleSize == 0) {
            throw m_2.a();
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
