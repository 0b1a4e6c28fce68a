/*
 * Holds prefix codes left-aligned in 32-bit ints with their bit lengths, and writes a symbol after
 * mapping it through the builder's sampleOffsets to a code index. fillEntries lays out a decoding
 * lookup in 256-slot levels keyed by the next eight code bits: one Scratch gives each slot's code
 * index or sub-table start, the other the bits that slot consumes.
 */
package app.session;

import java.util.Arrays;

public final class HuffmanTree {
    public final int[] codes;
    public final int[] lengths;
    public final SampleTableBuilder table;

    public HuffmanTree(SampleTableBuilder tableBuilder, int[] codes, int[] lengths) {
        this.table = tableBuilder;
        this.codes = codes;
        this.lengths = lengths;
        Scratch s0 = new Scratch();
        Scratch s1 = new Scratch();
        this.fillEntries(0, 0, 0, s0, s1);
        s0.compact();
        s1.compact();
    }

    // Fills a 256-entry lookup level at base; codes longer than this level get a sub-table. Returns the next free index.
    public final int fillEntries(int base, int n, int prefix, Scratch sym, Scratch out) {
        int growTo = base + 256;
        if (growTo > sym.values.length) {
            int[] newArr = new int[base + 384];
            System.arraycopy(sym.values, 0, newArr, 0, sym.values.length);
            sym.values = newArr;
        }
        Arrays.fill(sym.values, base, growTo, -1);
        sym.size = Math.max(sym.size, growTo);

        if (growTo > out.values.length) {
            int[] newArr = new int[base + 384];
            System.arraycopy(out.values, 0, newArr, 0, out.values.length);
            out.values = newArr;
        }
        Arrays.fill(out.values, base, growTo, 0);
        out.size = Math.max(out.size, growTo);

        int shift = n << 3;
        for (int j = 0; j < this.lengths.length; ++j) {
            int vlc = this.lengths[j];
            // Skip codes already finished at an earlier level and, below the first level, codes
            // whose first shift bits differ from this sub-table's prefix.
            if (vlc <= shift || (n > 0 && this.codes[j] >>> (32 - shift) != prefix)) {
                continue;
            }
            int code = this.codes[j] >>> (24 - shift);
            int suffix = code & 0xff;
            int suffixLen = vlc - shift;
            if (suffixLen <= 8) {
                // A short code fills every slot that shares its leading bits: a 3-bit suffix fills
                // 1 << 5 = 32 slots starting at base + suffix.
                int slots = 1 << (8 - suffixLen);
                for (int k = 0; k < slots; ++k) {
                    int idx = base + suffix + k;
                    sym.values[idx] = j;
                    out.values[idx] = suffixLen;
                }
            } else {
                int idx = suffix + base;
                // Later long codes with the same eight bits find the sub-table already built,
                // because the recursion scanned every code with that prefix.
                if (sym.values[idx] == -1) {
                    sym.values[idx] = growTo;
                    growTo = fillEntries(growTo, n + 1, code, sym, out);
                }
            }
        }
        return growTo;
    }

    public final void writeSymbol(BitWriter writer, int symbol) {
        int[] offsets = this.table.sampleOffsets.values;
        // A symbol outside the table throws NullPointerException on unboxing.
        int idx = symbol >= offsets.length ? null : offsets[symbol];
        int code = this.codes[idx];
        int len = this.lengths[idx];
        // Codes are left-aligned, so a 5-bit code is shifted right by 27 to leave only its own
        // bits.
        writer.writeBits(code >>> (32 - len), len);
    }
}
