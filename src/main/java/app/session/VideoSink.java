package app.session;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where the encoder's output goes: the format (with the codec config) once, then each encoded
 * sample; finalizeSink completes the file and close frees what is left.
 */
public interface VideoSink {
    void setOutputFormat(MediaFormat format) throws IOException;

    void writeSample(int flags, long ptsUs, ByteBuffer buffer) throws IOException;

    File getOutputFile();

    void finalizeSink() throws IOException;

    void close();
}
