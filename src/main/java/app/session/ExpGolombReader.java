/*
 * Decodes Exp-Golomb codes read from a BitReader; the signed reader maps unsigned codes 1, 2, 3
 * and 4 to 1, -1, 2 and -2.
 */
package app.session;

public abstract class ExpGolombReader {
    public static int readSignedExpGolomb(BitReader bitReader) {
        int code = readUnsignedExpGolomb(bitReader);
        int odd = code & 1;
        // Odd codes map to positive values, even codes to negative ones.
        return ((code >> 1) + odd) * ((odd << 1) - 1);
    }

    public static int readUnsignedExpGolomb(BitReader bitReader) {
        int result = 0;
        int leadingZeros = 0;
        while (bitReader.readBit() == 0 && leadingZeros < 31) {
            leadingZeros++;
        }
        // For bits 00101 there are two zeros, then 3 plus the two bits 01, giving 4; a leading 1
        // gives 0.
        return leadingZeros > 0 ? (int) ((long) ((1 << leadingZeros) - 1) + bitReader.readBits(leadingZeros)) : result;
    }
}
