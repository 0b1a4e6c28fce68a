package app.session;

/**
 * What ParsedTable.parse reads: a count, then count + 1 entries of offset, size and a sync flag.
 */
public final class SampleTable {
    public int sampleCount;
    public int[] chunkOffsets;
    public int[] sampleSizes;
    public boolean[] syncFlags;
}
