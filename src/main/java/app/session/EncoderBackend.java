package app.session;

/**
 * The encoder CodecSelector picks: MediaCodec fed through its input surface, MediaCodec fed through
 * GL, or the CPU encoder (SoftwareEncoder).
 */
public enum EncoderBackend {
    MEDIACODEC_SURFACE,
    MEDIACODEC_GL,
    JCODEC
}
