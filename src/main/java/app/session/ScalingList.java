/*
 * Parses a scaling list of the given size from a bit stream using signed Exp-Golomb deltas, both
 * scales starting at 8.
 */
package app.session;

public final class ScalingList {
    public int[] levels;

    public static ScalingList parse(BitReader bitReader, int size) {
        ScalingList scalingList = new ScalingList();
        scalingList.levels = new int[size];
        int nextScale = 8;
        int lastScale = 8;
        for (int index = 0; index < size; index++) {
            // Once a delta yields 0, no more deltas are read and every remaining entry repeats the
            // last nonzero scale. Adding 256 before % 256 keeps negative sums in range: last 8
            // with delta -10 gives 254.
            if (nextScale != 0) {
                nextScale = (ExpGolombReader.readSignedExpGolomb(bitReader) + lastScale + 256) % 256;
            }
            if (nextScale != 0) {
                lastScale = nextScale;
            }
            scalingList.levels[index] = lastScale;
        }
        return scalingList;
    }
}
