package app.session;

import java.util.Arrays;

/**
 * A growable list of ints: values holds them, size counts the ones in use.
 */
public final class Scratch {
    public int[] values = new int[128];
    public int size;

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, Math.max(size * 2, 1));
        }
        values[size++] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    /**
     * Drops the unused capacity.
     */
    public void compact() {
        values = toArray();
    }
}
