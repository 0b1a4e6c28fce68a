/*
 * Converts planar YUV with 2x2-subsampled chroma into interleaved RGB, handing each pixel to
 * YuvConverter.yuvToRgb. Rows are walked in pairs, and each chroma sample colors a 2x2 luma block.
 * An odd last column and an odd last row get their own chroma samples, so the chroma index
 * advances once per block and ends at ceil(w/2)*ceil(h/2). The output width serves as the luma
 * stride and the output height as the row count.
 */
package app.session;

public final class BlockPixelProcessor implements PairCallback {
    @Override
    public final void handlePair(Planes input, Planes output) {
        int[][] planes = input.planes;
        int[] yPlane = planes[0];
        int[] uPlane = planes[1];
        int[] vPlane = planes[2];
        // Each pixel takes three consecutive slots, so pixel i starts at index i*3.
        int[] rgb = output.planes[0];
        int yWidth = output.width;
        int numHEven = output.height >> 1;
        int y = 0;
        int baseIdx = 0;
        int chromaIdx = 0;
        // Each chroma sample is shared by a 2x2 block of luma samples.
        while (y < numHEven) {
            int xEven = output.width >> 1;
            for (int x = 0; x < xEven; x++) {
                int topIdx = (x << 1) + baseIdx;
                YuvConverter.yuvToRgb(yPlane[topIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, topIdx * 3);
                int topRightIdx = topIdx + 1;
                YuvConverter.yuvToRgb(yPlane[topRightIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, topRightIdx * 3);
                int secondRowIdx = topIdx + yWidth;
                YuvConverter.yuvToRgb(yPlane[secondRowIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, secondRowIdx * 3);
                int secondRowRightIdx = secondRowIdx + 1;
                YuvConverter.yuvToRgb(yPlane[secondRowRightIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, secondRowRightIdx * 3);
                chromaIdx++;
            }
            // With an odd width such as 5, each row pair ends with one 1x2 column block, giving 3
            // chroma samples per chroma row.
            if ((output.width & 1) != 0) {
                int lastIdx = output.width - 1 + baseIdx;
                YuvConverter.yuvToRgb(yPlane[lastIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, lastIdx * 3);
                int secondRowIdx2 = lastIdx + yWidth;
                YuvConverter.yuvToRgb(yPlane[secondRowIdx2], uPlane[chromaIdx], vPlane[chromaIdx], rgb, secondRowIdx2 * 3);
                chromaIdx++;
            }
            // Skip both luma rows of the pair just written.
            baseIdx += yWidth * 2;
            y++;
        }
        // An odd height leaves one unpaired luma row, which reads the next chroma row on its own.
        if ((output.height & 1) != 0) {
            int xEven2 = output.width >> 1;
            for (int x2 = 0; x2 < xEven2; x2++) {
                int topIdx = (x2 << 1) + baseIdx;
                YuvConverter.yuvToRgb(yPlane[topIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, topIdx * 3);
                int topRightIdx = topIdx + 1;
                YuvConverter.yuvToRgb(yPlane[topRightIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, topRightIdx * 3);
                chromaIdx++;
            }
            if ((output.width & 1) != 0) {
                int lastIdx = output.width - 1 + baseIdx;
                YuvConverter.yuvToRgb(yPlane[lastIdx], uPlane[chromaIdx], vPlane[chromaIdx], rgb, lastIdx * 3);
            }
        }
    }
}
