/*
 * Reads a recorded H.264 sample file. The file holds a header (magic "UXH264", a format version,
 * dimensions, frame rate and two length-prefixed byte blocks csd0 and csd1), then a run of
 * samples, and may end with a 17-byte footer. Each sample is a 16-byte record header (long
 * timestamp, int flags, int size) followed by its bytes. The constructor parses the header, checks
 * the footer to fix dataEnd, then rewinds to the first sample so readNextSample can walk the
 * samples in order until it returns null. The reader owns the RandomAccessFile and must be closed.
 */
package app.session;

import com.uxcam.screenaction.log.Verbose;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class H264RecordingReader implements Closeable {
    public static final byte[] MAGIC_HEADER = "UXH264".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] FOOTER_MAGIC = "UXEND".getBytes(StandardCharsets.US_ASCII);

    public final RandomAccessFile file;
    public final SampleHeader header;
    /**
     * Exclusive end of the sample region: the footer's start offset when a plausible footer was
     * found, otherwise the file length.
     */
    public final long dataEnd;

    public H264RecordingReader(final File inputFile) throws IOException {
        if (inputFile == null)
            throw new IllegalArgumentException("Input file cannot be null");
        this.file = new RandomAccessFile(inputFile, "r");
        try {
            this.header = readHeader(this.file);
            // readHeader leaves the pointer just past the header, so this offset is where the
            // first sample record starts.
            final long dataStart = this.file.getFilePointer();
            final long fileLength = this.file.length();
            final TimedFlag footer = readFooter(this.file, fileLength, dataStart);
            this.dataEnd = footer.pending ? footer.timestamp : fileLength;
            // readFooter seeks near the end of the file, so the pointer must be moved back to the
            // first sample before any readNextSample call.
            this.file.seek(dataStart);
        } catch (final Throwable throwable) {
            // Any failure, checked or not, closes the file before rethrowing so the handle is not
            // left open. A close error is only logged, so the original failure is what propagates.
            try {
                this.file.close();
            } catch (final IOException closeError) {
                Verbose.debugW(() -> "Failed to close H264 reader after init error: " + closeError.getMessage(), Verbose.LogTag.SCREEN_RECORDING);
            }

            throw throwable;
        }
    }

    /**
     * Returns an empty TimedFlag (pending false) unless the last 17 bytes (an int frame count, a
     * long byte count and the 5-byte "UXEND") match and pass the checks below. In that case
     * pending is set and timestamp holds the footer's file offset, not a time. Example: with
     * length 1000 and dataStart 100, the footer is read at 983.
     */
    public static TimedFlag readFooter(final RandomAccessFile file, final long fileLength, final long dataStart) {
        try {
            final TimedFlag footer = new TimedFlag();
            final byte[] endMagic = H264Muxer.END_MAGIC;
            final long footerSize = 17;
            // A file too short to hold the footer after the header is treated as having no footer
            // rather than as an error.
            if (fileLength < dataStart + footerSize)
                return footer;
            final long footerPosition = fileLength - footerSize;
            file.seek(footerPosition);
            final int declaredFrameCount = file.readInt();
            final long uncompressedBytes = file.readLong();
            final byte[] storedMagic = new byte[FOOTER_MAGIC.length];
            file.readFully(storedMagic);
            for (int i = 0; i < FOOTER_MAGIC.length; i++) {
                if (storedMagic[i] != FOOTER_MAGIC[i])
                    return footer;
            }

            // The footer is accepted only if both counts are non-negative and zero frames come
            // with zero bytes. The byte count must be at most 2,592,000,000,000
            // (30*24*60*60*1,000,000). There must be no more frames than 16-byte sample headers
            // could fit in the data region; e.g. 1,600 data bytes allow at most 100 frames.
            final boolean hasPlausibleFooterStats = declaredFrameCount >= 0
                    && uncompressedBytes >= 0L
                    && (declaredFrameCount != 0 || uncompressedBytes <= 0L)
                    && uncompressedBytes <= 30L * 24 * 60 * 60 * 1_000_000L
                    && declaredFrameCount <= Math.max(0L, fileLength - dataStart) / 16L;
            if (hasPlausibleFooterStats) {
                footer.pending = true;
                footer.timestamp = footerPosition;
            }

            return footer;
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Consumes the header from the current pointer (the file start when called by the
     * constructor). It reads 6 magic bytes, a short that must be 1, width, height and frame-rate
     * ints, one ignored int, then two blocks, each prefixed by an int length in 0..65536. The
     * fixed part is 32 bytes, so with empty blocks the first sample starts at offset 32. Checked
     * IO errors are rethrown unchecked through sneakyThrow.
     */
    public static SampleHeader readHeader(final RandomAccessFile file) {
        try {
            final byte[] headerMagic = new byte[MAGIC_HEADER.length];
            file.readFully(headerMagic);
            for (int i = 0; i < MAGIC_HEADER.length; i++) {
                if (headerMagic[i] != MAGIC_HEADER[i])
                    throw new IOException("Invalid H264 header magic");
            }

            final short format = file.readShort();
            if (format != 1)
                throw new IOException("Unsupported H264 header version: " + format);
            final int width = file.readInt();
            final int height = file.readInt();
            final int frameRate = file.readInt();
            file.readInt();
            final int specificData0length = file.readInt();
            // Bounding the length before allocating keeps a corrupt field from requesting a
            // negative or huge array.
            if (specificData0length < 0 || specificData0length > 65536)
                throw new IOException("Invalid csd0 length: " + specificData0length);
            final byte[] specificData0 = new byte[specificData0length];
            if (specificData0length > 0)
                file.readFully(specificData0);

            final int specificData1length = file.readInt();
            if (specificData1length < 0 || specificData1length > 65536)
                throw new IOException("Invalid csd1 length: " + specificData1length);
            final byte[] specificData1 = new byte[specificData1length];
            if (specificData1length > 0)
                file.readFully(specificData1);

            return new SampleHeader(width, height, frameRate, specificData0, specificData1);
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the sample at the pointer and advances past it. It returns null at dataEnd, when
     * fewer than 16 bytes remain for a record header, when the size is outside 1..16,777,216 (16
     * MiB) or would run past dataEnd, or on a short read. Each call continues where the last one
     * stopped, so callers loop until null.
     */
    public final EncodedSample readNextSample() throws IOException {
        final long position = file.getFilePointer();
        if (position >= dataEnd)
            return null;

        if (dataEnd - position < 16L)
            return null;
        try {
            final long timestamp = file.readLong();
            final int flags = file.readInt();
            final int size = file.readInt();

            if (size <= 0 || size > 16777216 || file.getFilePointer() + size > dataEnd)
                return null;

            final byte[] sampleData = new byte[size];
            file.readFully(sampleData);

            // Each sample gets a fresh array, so a returned buffer is not overwritten by later
            // reads.
            return new EncodedSample(flags, timestamp, ByteBuffer.wrap(sampleData));
        } catch (final EOFException e) {
            return null;
        }
    }

    @Override
    public final void close() throws IOException {
        file.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
