package app.session;

import java.nio.ByteBuffer;

public final class Mp4Utils {
    private Mp4Utils() {
    }

    /**
     * Copies the remaining bytes of src into buffer without moving src's position.
     */
    public static void putBuffer(ByteBuffer buffer, ByteBuffer src) {
        buffer.put(src.duplicate());
    }
}
