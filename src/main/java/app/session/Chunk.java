/*
 * Pairs a byte buffer with the timestamp given at construction.
 */
package app.session;

import java.nio.ByteBuffer;

public final class Chunk {
    public final ByteBuffer buffer;
    public final long timestamp;

    public Chunk(int index, long timestamp, ByteBuffer buffer) {
        this.buffer = buffer;
        this.timestamp = timestamp;
    }
}
