/*
 * Converts one Planes frame into another: plane 0 is copied whole, planes 1 and 2 are halved
 * vertically by averaging row pairs, and every output value is then scaled by a power of two set
 * by shift.
 */
package app.session;

public final class LiftingTransform implements PairCallback {
    public final int shift;

    public LiftingTransform(int shift) {
        this.shift = shift;
    }

    public static void averageRows(int[] src, int[] dst, int width, int height) {
        int si = 0, di = 0;
        for (int r = 0; r < height / 2; ++r) {
            for (int c = 0; c < width; ++c) {
                // Rounded average of a row and the row below it: 3 and 4 give (3 + 4 + 1) >> 1 =
                // 4.
                dst[di++] = (src[si] + src[si + width] + 1) >> 1;
                ++si;
            }
            // Skip the second row of the pair; with an odd height the last row is never read.
            si += width;
        }
    }

    @Override
    public final void handlePair(Planes src, Planes dst) {
        int size = src.width * src.height;
        System.arraycopy(src.planes[0], 0, dst.planes[0], 0, size);
        averageRows(src.planes[1], dst.planes[1], src.scaledWidth(1), src.scaledHeight(1));
        averageRows(src.planes[2], dst.planes[2], src.scaledWidth(2), src.scaledHeight(2));
        // A negative shift multiplies, so shift -2 turns 5 into 20; a positive shift divides
        // arithmetically, so shift 2 turns 20 into 5.
        if (shift < 0) {
            int s0 = 0 - shift;
            for (int i = 0; i < dst.planes[0].length; ++i) {
                dst.planes[0][i] <<= s0;
            }
            int s1 = 0 - shift;
            for (int i = 0; i < dst.planes[1].length; ++i) {
                dst.planes[1][i] <<= s1;
            }
            int s2 = 0 - shift;
            for (int i = 0; i < dst.planes[2].length; ++i) {
                dst.planes[2][i] <<= s2;
            }
        } else if (shift > 0) {
            for (int i = 0; i < dst.planes[0].length; ++i) {
                dst.planes[0][i] >>= shift;
            }
            int s1 = shift;
            for (int i = 0; i < dst.planes[1].length; ++i) {
                dst.planes[1][i] >>= s1;
            }
            int s2 = shift;
            for (int i = 0; i < dst.planes[2].length; ++i) {
                dst.planes[2][i] >>= s2;
            }
        }
    }
}
