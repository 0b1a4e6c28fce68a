/*
 * Mutable holder for a single float value.
 */
package app.session;

public final class FloatHolder {
    public float value;
}
