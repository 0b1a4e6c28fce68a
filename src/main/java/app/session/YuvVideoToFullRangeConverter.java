/*
 * Converts planar YUV sample values to 8-bit output, using fixed-point gains and shifts chosen
 * from the input bit depth. Luma is scaled sample by sample. Each chroma plane is both scaled and
 * halved vertically by averaging pairs of rows.
 */
package app.session;

public final class YuvVideoToFullRangeConverter implements PairCallback {
    public final int shift;
    public final int offset;
    public final int bias;

    /**
     * Luma's 9539 >> 13 gives a gain of about 1.164 (255/219), chroma's 9362 >> 13 about 1.143.
     * Input of 8 + bitDepthMinus8 bits maps to 8-bit output; for 10-bit input (2), shift is 15,
     * offset 512, bias 128. Throws below -13.
     */
    public YuvVideoToFullRangeConverter(int bitDepthMinus8) {
        this.shift = 13 + bitDepthMinus8;
        if (this.shift < 0)
            throw new IllegalArgumentException("Maximum upshift allowed: " + this.shift);
        this.offset = 128 << Math.max(bitDepthMinus8, 0);
        this.bias = 128 << Math.max(0 - bitDepthMinus8, 0);
    }

    @Override
    public final void handlePair(final Planes input, final Planes output) {
        final int[] iy = input.planes[0], oy = output.planes[0];
        for (int i = 0; i < input.scaledWidth(0) * input.scaledHeight(0); i++)
            oy[i] = (9539 * (iy[i] - (this.offset >> 3))) >> this.shift;
        convertChroma(input.planes[1], output.planes[1], input.scaledWidth(1), input.scaledHeight(1));
        convertChroma(input.planes[2], output.planes[2], input.scaledWidth(2), input.scaledHeight(2));
    }

    public final void convertChroma(final int[] input, final int[] output, final int width, final int height) {
        // Output has height/2 rows of width values each; with an odd height, the last input row is
        // dropped.
        for (int o = 0, i = 0, row = 0; row < height / 2; row++) {
            for (int column = 0; column < width; column++, o++, i++) {
                final int value0 = ((9362 * (input[i] - this.offset)) >> shift) + this.bias;
                final int value1 = ((9362 * (input[i + width] - this.offset)) >> shift) + this.bias;
                // Adding 1 before the shift rounds halves upward when averaging the two rows; an
                // 8-bit 128 in both rows stays 128.
                output[o] = (value0 + value1 + 1) >> 1;
            }
            // i has already moved one row during the column loop, so this skips the partner row
            // that was just averaged.
            i += width;
        }
    }
}
