package app.session;

public final class ScalingList {
    public int[] levels;

    public static ScalingList parse(BitReader bitReader, int i) {
        ScalingList scalingList = new ScalingList();
        scalingList.levels = new int[i];
        int i2 = 8;
        int i3 = 8;
        for (int i4 = 0; i4 < i; i4++) {
            if (i2 != 0) {
                i2 = (ExpGolombReader.readSignedExpGolomb(bitReader) + i3 + 256) % 256;
            }
            if (i2 != 0) {
                i3 = i2;
            }
            scalingList.levels[i4] = i3;
        }
        return scalingList;
    }
}
