/*
 * Hash step: adds the int to the running hash, then multiplies. Value 2, hash 3 and multiplier 31
 * give 155.
 */
package app.capture;

public abstract class IntHashCombiner {
    public static int combineInt(int value, int hash, int multiplier) {
        return (value + hash) * multiplier;
    }
}
