/*
 * Entropy-codes a block of coefficients as a coefficient token, trailing-one signs, level codes, a
 * total-zeros symbol and zero runs. It picks the token's Huffman table from neighboring blocks'
 * counts. A token packs the nonzero count above four bits and the trailing-one count below, as
 * packContext does, and that is the layout selectTable reads back.
 */
package app.session;

public final class ResidualBlockEncoder {
    public final HuffmanTree table;
    public final int mask;
    public final int[] leftCounts;
    public final int[] topCounts;

    public static final int packContext(int totalCoeff, int trailingOnes) {
        return (totalCoeff << 4) | trailingOnes;
    }

    public ResidualBlockEncoder(ParsedTable parsedTable, int shift, int maskBits) {
        Layout layout = parsedTable.config;
        // Only the YUV420, YUV422 and YUV444 layouts get a table; any other layout leaves it null.
        this.table = layout == Layout.YUV420 ? HuffmanTables.yuv420Table : layout == Layout.YUV422 ? HuffmanTables.yuv422Table : layout == Layout.YUV444 ? HuffmanTables.contextTables[0] : null;
        int height = parsedTable.height + 1;
        this.mask = (1 << maskBits) - 1;
        this.leftCounts = new int[4];
        // Sized (height + 1) << shift, so height 9 with shift 2 gives 40 slots.
        this.topCounts = new int[height << shift];
    }

    /**
     * Averages the neighbors' nonzero counts, rounding up when both exist, so 3 and 4 give 4. A
     * single neighbor's count is used as is, no neighbor gives 0, and counts past 8 are capped at
     * table 8.
     */
    public static final HuffmanTree selectTable(boolean leftAvailable, int left, boolean topAvailable, int top) {
        int count;
        int leftCount = left >> 4;
        int topCount = top >> 4;
        if (leftAvailable && topAvailable) {
            count = (1 + leftCount + topCount) >> 1;
        } else if (leftAvailable) {
            count = leftCount;
        } else {
            count = topAvailable ? topCount : 0;
        }
        return HuffmanTables.contextTables[Math.min(count, 8)];
    }

    public static final int encodeCoefficients(BitWriter bitWriter, int[] coeffs, HuffmanTree[] totalZerosTables, int offset, int count, int[] scan, HuffmanTree coeffTokenTable) {
        int[] zeroRuns = new int[count];
        int[] levels = new int[count];
        int totalCoeff = 0;
        int totalZeros = 0;
        // zeroRuns[k] counts the zeros just before the k-th nonzero level in scan order; zeros
        // after the last one land in zeroRuns[totalCoeff].
        for (int n = 0; n < count; n++) {
            int coeff = coeffs[scan[n + offset]];
            if (coeff == 0) {
                zeroRuns[totalCoeff] = zeroRuns[totalCoeff] + 1;
                totalZeros++;
            } else {
                levels[totalCoeff] = coeff;
                totalCoeff++;
            }
        }
        // Trailing zeros are not coded, so they leave the total; the guard also keeps the index in
        // range when every coefficient is nonzero.
        if (totalCoeff < count) {
            totalZeros -= zeroRuns[totalCoeff];
        }
        int trailingOnes = 0;
        while (trailingOnes < totalCoeff && trailingOnes < 3 && Math.abs(levels[(totalCoeff - trailingOnes) - 1]) == 1) {
            trailingOnes++;
        }
        int token = (totalCoeff << 4) | trailingOnes;
        coeffTokenTable.writeSymbol(bitWriter, token);
        if (totalCoeff > 0) {
            // Each trailing one gets one sign bit, 1 for negative, starting from the last level.
            for (int n = totalCoeff - 1; n >= totalCoeff - trailingOnes; n--) {
                bitWriter.writeBit(levels[n] >>> 31);
            }
            int suffixLength = (totalCoeff <= 10 || trailingOnes >= 3) ? 0 : 1;
            for (int n = (totalCoeff - trailingOnes) - 1; n >= 0; n--) {
                int level = levels[n];
                int sign = level >> 31;
                // The magnitude is doubled, plus one if negative: 3 gives 6 and -3 gives 7, which
                // become codes 4 and 5 after subtracting 2.
                int levelCode = (((level ^ sign) - sign) << 1) + (level >>> 31);
                if (n == (totalCoeff - trailingOnes) - 1 && trailingOnes < 3) {
                    levelCode += -2;
                }
                int code = levelCode - 2;
                int prefix = code >> suffixLength;
                // Normal case when the prefix stays below 14 (suffix length 0) or below 15: prefix
                // zeros, a one, then code in suffixLength bits.
                if ((suffixLength != 0 || prefix >= 14) && (suffixLength <= 0 || prefix >= 15)) {
                    if (suffixLength != 0 || code >= 30) {
                        // Escape with prefix 15 or more and a suffix of at least 12 bits, widened
                        // while it overflows. With suffix length 1 and code 40, the suffix is 40 -
                        // 30 = 10 in 12 bits, written after 15 zeros and a one.
                        int escaped = suffixLength == 0 ? code - 15 : code;
                        int bits = 12;
                        int suffix = 4096 + (escaped - (((bits + 3) << suffixLength) + (1 << bits)));
                        while ((1 << bits) <= suffix) {
                            bits++;
                            suffix = 4096 + (escaped - (((bits + 3) << suffixLength) + (1 << bits)));
                        }
                        bitWriter.writeBits(1, bits + 4);
                        bitWriter.writeBits(suffix, bits);
                    } else {
                        // Suffix length 0 with code 14 to 29 uses prefix 14 and a 4-bit code - 14,
                        // so code 20 writes 14 zeros, a one, then 6.
                        bitWriter.writeBits(1, 15);
                        bitWriter.writeBits(code - 14, 4);
                    }
                } else {
                    bitWriter.writeBits(1, prefix + 1);
                    bitWriter.writeBits(code, suffixLength);
                }
                // After the first level the suffix length is at least 1. It grows by one, up to 6,
                // when a magnitude exceeds 3 << (suffixLength - 1), so a magnitude of 5 against 3
                // lifts it from 1 to 2.
                if (suffixLength == 0) {
                    suffixLength = 1;
                }
                int current = levels[n];
                int currentSign = current >> 31;
                if ((current ^ currentSign) - currentSign > (3 << (suffixLength - 1)) && suffixLength < 6) {
                    suffixLength++;
                }
            }
            // Total zeros use the table for totalCoeff - 1. Each run before a level, down to the
            // second level, uses a table chosen by the zeros left, capped at index 6, and the
            // zeros before the first level are implied by what remains.
            if (totalCoeff < count) {
                int run = totalCoeff - 1;
                totalZerosTables[run].writeSymbol(bitWriter, totalZeros);
                while (run > 0 && totalZeros > 0) {
                    HuffmanTables.levelTables[totalZeros - 1 >= 6 ? 6 : totalZeros - 1].writeSymbol(bitWriter, zeroRuns[run]);
                    totalZeros -= zeroRuns[run];
                    run--;
                }
            }
        }
        return token;
    }
}
