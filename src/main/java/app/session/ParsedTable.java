/*
 * Parses a bit-packed table: an Exp-Golomb count, then count + 1 entries of two Exp-Golomb values
 * and one flag bit, with fixed-width fields before and after them read and dropped.
 */
package app.session;

public final class ParsedTable {
    public int height;
    public int width;
    public Layout config;
    public int depth;
    public int mode;
    public int level;
    public boolean frameOnly;
    public boolean progressive;
    public int profile;

    public static SampleTable parse(BitReader reader) {
        SampleTable table = new SampleTable();
        table.sampleCount = ExpGolombReader.readUnsignedExpGolomb(reader);
        reader.readBits(4);
        reader.readBits(4);
        // Arrays hold count + 1 slots because the loop bound is inclusive: a count of 2 reads
        // three entries.
        table.chunkOffsets = new int[table.sampleCount + 1];
        table.sampleSizes = new int[table.sampleCount + 1];
        table.syncFlags = new boolean[table.sampleCount + 1];
        for (int i = 0; i <= table.sampleCount; ++i) {
            table.chunkOffsets[i] = ExpGolombReader.readUnsignedExpGolomb(reader);
            table.sampleSizes[i] = ExpGolombReader.readUnsignedExpGolomb(reader);
            table.syncFlags[i] = reader.readBit() != 0;
        }
        // The four 5-bit fields are read only to move the reader past them.
        reader.readBits(5);
        reader.readBits(5);
        reader.readBits(5);
        reader.readBits(5);
        return table;
    }
}
