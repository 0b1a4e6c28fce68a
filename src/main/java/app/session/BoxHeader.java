/*
 * Holds a box's fixed name and a mutable size; the two-argument constructor ignores its int and
 * starts size at zero.
 */
package app.session;

public final class BoxHeader {
    public final String name;
    public long size;

    public BoxHeader(String name) {
        this.name = name;
    }

    public BoxHeader(String name, int unused) {
        this.size = 0L;
        this.name = name;
    }
}
