package app.session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The crash-safe raw H.264 stream that H264FileSink writes and H264RecordingReader reads: a
 * header (written by the sink once the codec config is known), then one record per sample of
 * 8-byte timestamp, 4-byte flags, 4-byte size and payload, then a trailer of sample count, last
 * timestamp and END_MAGIC. Every record goes straight to the file, so a crash loses at most the
 * record being written.
 */
public final class H264Muxer {
    public static final byte[] HEADER_MAGIC = "UXH264".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] END_MAGIC = "UXEND".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] TRAILER_MAGIC = END_MAGIC;

    public final RandomAccessFile output;
    public final int width;
    public final int height;
    public final int frameRate;
    public boolean headerWritten;
    public boolean finished;
    public int sampleCount;
    public long lastPtsUs;
    /** Scratch array a sample is copied into before it is written; dropped when finished. */
    public byte[] pending;

    public H264Muxer(File file, int width, int height, int frameRate) throws IOException {
        this.output = new RandomAccessFile(file, "rw");
        this.output.setLength(0);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public synchronized void writeSample(int flags, long ptsUs, ByteBuffer buffer) throws IOException {
        if (finished) {
            throw new IOException("H264 stream already finished");
        }
        int size = buffer.remaining();
        if (pending == null || pending.length < size) {
            pending = new byte[size];
        }
        buffer.duplicate().get(pending, 0, size);
        output.writeLong(ptsUs);
        output.writeInt(flags);
        output.writeInt(size);
        output.write(pending, 0, size);
        sampleCount++;
        lastPtsUs = ptsUs;
    }

    /**
     * Closes the file without a trailer; the reader then takes every complete record.
     */
    public synchronized void close() throws IOException {
        finished = true;
        pending = null;
        output.close();
    }
}
