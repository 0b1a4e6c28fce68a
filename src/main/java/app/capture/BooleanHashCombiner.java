/*
 * Hash step: adds Boolean.hashCode of the value to the running hash, then multiplies.
 */
package app.capture;

public abstract class BooleanHashCombiner {
    public static int combineBoolean(boolean value, int hash, int multiplier) {
        return (hash + Boolean.hashCode(value)) * multiplier;
    }
}
