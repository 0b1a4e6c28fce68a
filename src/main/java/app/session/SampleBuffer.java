/*
 * Public 128-slot long array paired with a public mutable int count.
 */
package app.session;

public final class SampleBuffer {
    public long[] samples = new long[128];
    public int count = 0;
}
