package app.session;

import java.io.IOException;

/**
 * The sink the surface encoder writes to: the crash-safe H.264 stream when crashSafe is set
 * (remuxed to MP4 after the session), else an MP4 file through MediaMuxer.
 */
public final class OutputFactory {
    private OutputFactory() {
    }

    public static VideoSink createOutput(EncoderConfig config, boolean crashSafe) throws IOException {
        if (crashSafe) {
            return new H264FileSink(config.outputFile, config.width, config.height, config.frameRate);
        }
        return new MuxerWriter(config.outputFile);
    }
}
