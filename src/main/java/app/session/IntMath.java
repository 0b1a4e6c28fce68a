/*
 * Adds two ints, then multiplies the sum, with the usual wrapping of Java int arithmetic on
 * overflow.
 */
package app.session;

public abstract class IntMath {

    public static int addThenMultiply(int left, int right, int multiplier) {
        return (left + right) * multiplier;
    }
}
