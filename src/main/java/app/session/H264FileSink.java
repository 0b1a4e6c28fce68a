/*
 * Writes H.264 encoder output to a file through an H264Muxer, creating missing parent directories
 * first. setOutputFormat writes the stream header once, taking the SPS and PPS from the format's
 * csd-0 and csd-1 buffers. writeSample forwards each sample to the muxer. finalizeSink appends a
 * trailer with the sample count and last timestamp, then syncs and closes the output. Header and
 * trailer writes lock the muxer object and check its headerWritten and finished flags. The closed
 * flag turns a second finalizeSink, and any close after it, into a no-op.
 */
package app.session;

import android.media.MediaFormat;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class H264FileSink implements VideoSink {
    public boolean closed = false;
    public final File file;
    public final H264Muxer muxer;

    /**
     * The parent directory is created when missing, so a fresh session folder does not make the
     * muxer fail to open its file.
     */
    public H264FileSink(File file, int width, int height, int frameRate) throws IOException {
        this.file = file;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        this.muxer = new H264Muxer(file, width, height, frameRate);
    }

    @Override
    public final void writeSample(int flags, long ptsUs, ByteBuffer buffer) throws IOException {
        this.muxer.writeSample(flags, ptsUs, buffer);
    }

    @Override
    public final void setOutputFormat(MediaFormat format) throws IOException {
        byte[] sps;
        ByteBuffer spsBuffer = format.getByteBuffer("csd-0");
        ByteBuffer ppsBuffer = format.getByteBuffer("csd-1");
        if (spsBuffer == null) {
            sps = new byte[0];
        } else {
            // Reading from a duplicate leaves the format's own buffer position unchanged.
            ByteBuffer dup = spsBuffer.duplicate();
            byte[] tmp = new byte[dup.remaining()];
            dup.get(tmp);
            sps = tmp;
        }
        // A missing csd-1 gives an empty array, so the header records a PPS length of 0 with no
        // bytes after it.
        byte[] pps = ppsBuffer == null ? new byte[0] : new byte[ppsBuffer.duplicate().remaining()];
        if (ppsBuffer != null) {
            ppsBuffer.duplicate().get(pps);
        }
        H264Muxer muxer = this.muxer;
        // The muxer's own lock serializes header writes with finalizeSink. Checking headerWritten
        // inside it makes a repeated format call write nothing.
        synchronized (muxer) {
            // The stream header is written once, followed by the length-prefixed SPS and PPS
            if (!muxer.headerWritten) {
                muxer.output.write(H264Muxer.HEADER_MAGIC);
                muxer.output.writeShort(1);
                muxer.output.writeInt(muxer.width);
                muxer.output.writeInt(muxer.height);
                muxer.output.writeInt(muxer.frameRate);
                muxer.output.writeInt(1000000);
                muxer.output.writeInt(sps.length);
                muxer.output.write(sps);
                muxer.output.writeInt(pps.length);
                muxer.output.write(pps);
                muxer.headerWritten = true;
            }
        }
    }

    @Override
    public final File getOutputFile() {
        return this.file;
    }

    @Override
    public final void finalizeSink() throws IOException {
        if (this.closed) {
            return;
        }
        H264Muxer muxer = this.muxer;
        synchronized (muxer) {
            // The finished flag makes the trailer, sync and close happen once per muxer, even if
            // closed was not yet set.
            if (!muxer.finished) {
                // The trailer is only meaningful once a header has been written
                if (muxer.headerWritten) {
                    muxer.output.writeInt(muxer.sampleCount);
                    muxer.output.writeLong(muxer.lastPtsUs);
                    muxer.output.write(H264Muxer.TRAILER_MAGIC);
                }
                muxer.finished = true;
                // Dropping the pending reference after finishing stops it being held once the file
                // is closed.
                muxer.pending = null;
                // Syncing before close pushes the trailer to storage before the descriptor is
                // released.
                muxer.output.getFD().sync();
                muxer.output.close();
            }
        }
        this.closed = true;
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        try {
            this.muxer.close();
        } catch (Exception e) {
            Verbose.debugW(() -> "Failed to close H264 writer: " + e.getMessage(), Verbose.LogTag.SCREEN_RECORDING);
        }
    }
}
