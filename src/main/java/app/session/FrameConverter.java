/*
 * Converts a packed RGB frame into planar YUV 4:2:0. src.planes[0] holds three ints per pixel, and
 * dst.planes holds the Y, U and V planes in that order. handlePair walks the frame in 2x2 blocks
 * and calls convertPixel once per pixel: each call stores one luma sample and adds its chroma into
 * the single U and V slot shared by the block. After the four calls the sums are shifted down to
 * an average.
 */
package app.session;

public final class FrameConverter implements PairCallback {
    /**
     * The coefficients in convertPixel are scaled by 2^8 = 256, so shifting right by 8 scales the
     * result back; the added 128 rounds to the nearest value instead of truncating.
     */
    private static final int FIXED_SHIFT = 8;
    public final int shift;

    public FrameConverter() {
        // A shift of 2 divides by four, one for each pixel of a 2x2 block that adds into the same
        // chroma slot.
        shift = 2;
    }

    @Override
    public void handlePair(Planes src, Planes dst) {
        int[] rgb = src.planes[0];

        int[][] yuv = dst.planes;

        int rgbStride = src.width * 3;   // ints per RGB line
        int dstWidth = dst.width;
        int cIndex = 0;
        int yIndex = 0;
        int rgbIndex = 0;

        // Covers height/2 by width/2 blocks, so an odd last row or column is never read. The
        // indexing assumes dst.width equals src.width; otherwise yIndex and rgbIndex move out of
        // step.
        for (int i = 0; i < (src.height >> 1); i++) {
            for (int j = 0; j < (src.width >> 1); j++) {

                // convertPixel adds into these slots rather than storing, so each slot must start
                // at zero before the block's four pixels are added.
                yuv[1][cIndex] = 0;
                yuv[2][cIndex] = 0;

                // top-left pixel
                int red = rgb[rgbIndex];
                int green = rgb[rgbIndex + 1];
                int blue = rgb[rgbIndex + 2];
                convertPixel(red, green, blue, yuv[0], yIndex, yuv[1], cIndex, yuv[2], cIndex);

                // bottom-left pixel
                int nextRowIndex = rgbIndex + rgbStride;
                red = rgb[nextRowIndex];
                green = rgb[nextRowIndex + 1];
                blue = rgb[nextRowIndex + 2];
                // yIndex + dstWidth is the same column one luma row down, which matches
                // nextRowIndex in the RGB data.
                convertPixel(red, green, blue, yuv[0], yIndex + dstWidth, yuv[1], cIndex, yuv[2], cIndex);

                // top-right pixel
                red = rgb[rgbIndex + 3];
                green = rgb[rgbIndex + 4];
                blue = rgb[rgbIndex + 5];
                convertPixel(red, green, blue, yuv[0], yIndex + 1, yuv[1], cIndex, yuv[2], cIndex);

                // bottom-right pixel
                red = rgb[nextRowIndex + 3];
                green = rgb[nextRowIndex + 4];
                blue = rgb[nextRowIndex + 5];
                convertPixel(red, green, blue, yuv[0], yIndex + 1 + dstWidth, yuv[1], cIndex, yuv[2], cIndex);

                // The block wrote two luma columns in each of its two rows; the lower row is
                // skipped once the row of blocks ends.
                yIndex += 2;

                // Chroma is the sum of four samples, scaled down here
                yuv[1][cIndex] >>= shift;
                yuv[2][cIndex] >>= shift;
                cIndex++;
                rgbIndex += 6;
            }
            // Skips the second luma row, which was already written through the + dstWidth offsets.
            yIndex += dstWidth;
            // The inner loop has already advanced rgbIndex by (width/2)*6, one full RGB row for
            // even widths. Adding the stride skips the bottom row of the pair; for width 4 that is
            // 12 + 12 = 24, the start of row 2.
            rgbIndex += rgbStride;
        }
    }

    /**
     * Writes Y directly but adds U and V into their slots, so callers must zero the chroma slots
     * first. Example: white (255, 255, 255) gives y = ((220*255 + 128) >> 8) + 16 = 219 + 16 =
     * 235, while u and v both come to (0 + 128) >> 8 = 0.
     */
    public static void convertPixel(
            final int red,
            final int green,
            final int blue,
            final int[] yDst,
            final int yIndex,
            final int[] uDst,
            final int uIndex,
            final int[] vDst,
            final int vIndex
    ) {
        int y = ((66 * red + 129 * green + 25 * blue + 128) >> FIXED_SHIFT) + 16;
        int u = ((-38 * red - 74 * green + 112 * blue + 128) >> FIXED_SHIFT);
        int v = ((112 * red - 94 * green - 18 * blue + 128) >> FIXED_SHIFT);

        // Clamp
        y = Math.min(Math.max(y, 0), 255);
        // After clamping, Y lies in 0..255 and U and V lie in -128..127, so each chroma slot gains
        // at most 255 per pixel once biased.
        u = Math.min(Math.max(u, -128), 127);
        v = Math.min(Math.max(v, -128), 127);

        yDst[yIndex] = y;

        // Signed -> unsigned representation (biased)
        u += 128;
        v += 128;

        uDst[uIndex] += u;
        vDst[vIndex] += v;
    }
}
