package app.session;

/**
 * Video codecs that CodecFourCcs names.
 */
public enum CodecType {
    MPEG2,
    H264,
    J2K
}
