/*
 * Exposes one shared instance, MAX_BYTE, built with 255; instances keep no fields.
 */
package app.session;

public final class ByteMask {
    public static final ByteMask MAX_BYTE = new ByteMask(255);

    public ByteMask(int mask) {
    }
}
