package app.session;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Turns a crash-safe H.264 stream (H264FileSink) into an MP4 file through MuxerWriter. A
 * truncated last record is left out, as H264RecordingReader stops before it.
 */
public final class H264ToMp4Remuxer {
    private H264ToMp4Remuxer() {
    }

    /**
     * Returns the MP4 file, or null when the stream can't be read, holds no sample or the output
     * is null.
     */
    public static File remux(File source, File output) {
        if (output == null) {
            return null;
        }
        MuxerWriter writer = null;
        try (H264RecordingReader reader = new H264RecordingReader(source)) {
            SampleHeader header = reader.header;
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", header.width, header.height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(header.csd0));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(header.csd1));
            format.setInteger("frame-rate", header.frameRate);
            writer = new MuxerWriter(output);
            writer.setOutputFormat(format);
            int samples = 0;
            for (EncodedSample sample = reader.readNextSample(); sample != null; sample = reader.readNextSample()) {
                writer.writeSample(sample.flags, sample.ptsUs, sample.data);
                samples++;
            }
            writer.finalizeSink();
            return samples > 0 ? output : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
