package app.session;

public final class SampleTableBuilder {
    public final IntSparseArray sampleOffsets = new IntSparseArray();
    public final IntSparseArray sampleIndices = new IntSparseArray();
    public final Scratch bitBuffer = new Scratch();
    public final Scratch bitLengths = new Scratch();

    public final HuffmanTree build() {
        return new HuffmanTree(this, this.bitBuffer.toArray(), this.bitLengths.toArray());
    }

    public final SampleTableBuilder appendBits(String str, int i) {
        int parseInt = Integer.parseInt(str, 2) << (32 - str.length());
        int length = str.length();
        this.bitBuffer.add(parseInt);
        this.bitLengths.add(length);
        this.sampleOffsets.put(i, this.bitBuffer.size - 1);
        this.sampleIndices.put(this.bitBuffer.size - 1, i);
        return this;
    }
}
