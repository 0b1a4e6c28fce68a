/*
 * Converts YUV sample planes to interleaved RGB ints, where each pair of horizontally adjacent
 * luma samples shares one chroma sample from the second and third planes.
 */
package app.session;

public final class YuvConverter implements PairCallback {
    /**
     * Right shift applied to every input sample before conversion; a shift of 2 brings 10-bit 1023
     * down to 255.
     */
    public final int shift;

    public YuvConverter(int shift) {
        this.shift = shift;
    }

    // Fixed-point YCbCr to RGB; channels are written blue, green, red.
    public static final void yuvToRgb(int y, int cb, int cr, int[] dst, int dstOffset) {
        // With neutral chroma 128, y 16 gives luma 0 and black, while y 235 gives luma 65262 and
        // (65262 + 128) >> 8 = 255 for each channel.
        int u = cb - 128;
        int v = cr - 128;
        int luma = (y - 16) * 298;
        int red = ((luma + 128) + (v * 409)) >> 8;
        int green = ((luma - (u * 100)) - (v * 208)) + 128 >> 8;
        int blue = ((luma + 128) + (u * 516)) >> 8;
        int clampedBlue = blue < 0 ? 0 : blue > 255 ? 255 : blue;
        dst[dstOffset] = clampedBlue;
        dstOffset++;
        int clampedGreen = green < 0 ? 0 : green > 255 ? 255 : green;
        dst[dstOffset] = clampedGreen;
        int redIndex = dstOffset + 1;
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        dst[redIndex] = red;
    }

    @Override
    public final void handlePair(Planes src, Planes dst) {
        int[] srcPlane0 = src.planes[0];
        int[] srcPlane1 = src.planes[1];
        int[] srcPlane2 = src.planes[2];
        int[] dstPlane0 = dst.planes[0];
        int i = 0;
        // The chroma index advances once per pixel pair and never resets per row, so the chroma
        // planes hold width/2 samples per row laid out contiguously.
        int halfIndex = 0;
        for (int y = 0; y < dst.height; y++) {
            for (int x = 0; x < dst.width; x += 2) {
                int yIndex = i + 1;
                yuvToRgb(srcPlane0[i] >> this.shift, srcPlane1[halfIndex] >> this.shift, srcPlane2[halfIndex] >> this.shift, dstPlane0, i * 3);
                int yIndex2 = i + 2;
                yuvToRgb(srcPlane0[yIndex] >> this.shift, srcPlane1[halfIndex] >> this.shift, srcPlane2[halfIndex] >> this.shift, dstPlane0, yIndex * 3);
                halfIndex++;
                i = yIndex2;
            }
        }
    }
}
