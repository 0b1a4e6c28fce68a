/*
 * Hash step using Long.hashCode, which XORs the high and low 32 bits before the add and multiply.
 */
package app.capture;

public abstract class LongHashCombiner {
    public static int combineLong(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }
}
