/*
 * A run of sampleCount samples sharing one offset; the offset stays mutable after construction.
 */
package app.session;

public final class CttsEntry {
    public final int sampleCount;
    public int sampleOffset;

    public CttsEntry(int sampleCount, int sampleOffset) {
        this.sampleCount = sampleCount;
        this.sampleOffset = sampleOffset;
    }
}
