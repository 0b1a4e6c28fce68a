/*
 * Converts full-range YUV planes into video range in a second Planes. Luma is scaled by 7036/8192
 * and offset by 16. Chroma is scaled about 128 by 7168/8192 and halved vertically by averaging
 * each pair of rows.
 */
package app.session;

public final class YuvFullToVideoRangeConverter implements app.session.PairCallback {

    public static void downsampleChroma(int[] iArr, int[] iArr2, int i, int i2) {
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 0; i5 < i2 / 2; i5++) {
            for (int i6 = 0; i6 < i; i6++) {
                // Averages a sample with the one directly below it, with halves rounding up;
                // inputs 0 and 255 scale to 16 and 239, which average to 128.
                int i7 = (((((iArr[i4] - 128) * 7168) >> 13) + 128) + ((((iArr[i4 + i] - 128) * 7168) >> 13) + 128) + 1) >> 1;
                iArr2[i3] = i7;
                i3++;
                i4++;
            }
            // Skips the lower row of the pair, already used above, so height/2 output rows are
            // written.
            i4 += i;
        }
    }

    @Override // app.session.PairCallback
    public final void handlePair(Planes planes, Planes planes2) {
        int[] iArr = planes.planes[0];
        int[] iArr2 = planes2.planes[0];
        int i = 0;
        while (i < planes.scaledWidth(0) * planes.scaledHeight(0)) {
            // For example, 255 becomes 235 and 0 becomes 16.
            iArr2[i] = (iArr[i] * 7036 >> 13) + 16;
            i++;
        }
        downsampleChroma(planes.planes[1], planes2.planes[1], planes.scaledWidth(1), planes.scaledHeight(1));
        downsampleChroma(planes.planes[2], planes2.planes[2], planes.scaledWidth(2), planes.scaledHeight(2));
    }
}
