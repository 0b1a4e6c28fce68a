package app.session;

import java.nio.charset.StandardCharsets;

/**
 * Box and brand names as the ASCII bytes MP4 stores them in.
 */
public final class Fourcc {
    private Fourcc() {
    }

    public static byte[] toBytes(String name) {
        return name.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
