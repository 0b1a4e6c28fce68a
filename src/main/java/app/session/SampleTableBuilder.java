/*
 * Builds a HuffmanTree from codes given as binary strings. Each appendBits call stores the code
 * left-aligned in 32 bits, stores its length, and maps symbol to code index and back; build hands
 * the accumulated arrays and this builder to HuffmanTree.
 */
package app.session;

public final class SampleTableBuilder {
    public final IntSparseArray sampleOffsets = new IntSparseArray();
    public final IntSparseArray sampleIndices = new IntSparseArray();
    public final Scratch bitBuffer = new Scratch();
    public final Scratch bitLengths = new Scratch();

    public final HuffmanTree build() {
        return new HuffmanTree(this, this.bitBuffer.toArray(), this.bitLengths.toArray());
    }

    public final SampleTableBuilder appendBits(String code, int symbol) {
        // For example, code "101" parses to 5 and is shifted left by 29, putting its bits at the
        // top of the int.
        int leftAlignedCode = Integer.parseInt(code, 2) << (32 - code.length());
        int length = code.length();
        this.bitBuffer.add(leftAlignedCode);
        this.bitLengths.add(length);
        this.sampleOffsets.put(symbol, this.bitBuffer.size - 1);
        this.sampleIndices.put(this.bitBuffer.size - 1, symbol);
        return this;
    }
}
