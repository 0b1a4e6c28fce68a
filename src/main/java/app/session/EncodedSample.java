package app.session;

import java.nio.ByteBuffer;

/**
 * One encoded sample read back from a crash-safe stream, with its MediaCodec buffer flags.
 */
public final class EncodedSample {
    public final int flags;
    public final long ptsUs;
    public final ByteBuffer data;

    public EncodedSample(int flags, long ptsUs, ByteBuffer data) {
        this.flags = flags;
        this.ptsUs = ptsUs;
        this.data = data;
    }
}
