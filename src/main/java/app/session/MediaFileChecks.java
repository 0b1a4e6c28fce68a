package app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class MediaFileChecks {
    private MediaFileChecks() {
    }

    /**
     * True for a crash-safe H.264 stream, which must become an MP4 before upload.
     */
    public static boolean needsRemux(File file) {
        byte[] magic = new byte[H264Muxer.HEADER_MAGIC.length];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(magic) == magic.length && Arrays.equals(magic, H264Muxer.HEADER_MAGIC);
        } catch (IOException e) {
            return false;
        }
    }
}
