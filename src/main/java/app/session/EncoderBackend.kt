package app.session

/** How a session's video is encoded: MediaCodec from a surface or through GL, or in software. */
enum class EncoderBackend { MEDIACODEC_SURFACE, MEDIACODEC_GL, JCODEC }
