/*
 * Writes encoded video samples to an MPEG-4 file through a single MediaMuxer track. Calls must go
 * in order: setOutputFormat once to add the track and start the muxer, then writeSample any number
 * of times, then finalizeSink to stop, then close to release. One ReentrantLock guards muxer,
 * trackIndex, started and stopped, so these methods can be called from different threads.
 */
package app.session;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public final class MuxerWriter implements VideoSink {
    public final File file;
    public MediaMuxer muxer;
    /**
     * Stays -1 until setOutputFormat adds the track.
     */
    public int trackIndex = -1;
    public boolean started = false;
    public boolean stopped = false;
    public final ReentrantLock lock = new ReentrantLock();

    public MuxerWriter(final File outputFile) throws IOException {
        this.file = outputFile;

        final File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // MediaMuxer opens the path when it is constructed, so missing parent directories are
            // created first.
            parentDir.mkdirs();
        }

        this.muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public final void writeSample(final int flags, final long timestampUs, final ByteBuffer data) {
        lock.lock();
        try {
            // Writing before the track exists is a caller error, so it throws instead of dropping
            // the sample.
            if (!started) {
                throw new IllegalStateException("Cannot write sample before muxer is started");
            }

            if (muxer == null) {
                Verbose.debugW(() -> "Muxer is null, discarding sample", Verbose.LogTag.SCREEN_RECORDING);
                return;
            }

            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The buffer's readable window becomes the sample; e.g. position 4 and limit 104 give
            // offset 4 and size 100.
            bufferInfo.offset = data.position();
            bufferInfo.size = data.remaining();
            bufferInfo.presentationTimeUs = timestampUs;
            bufferInfo.flags = flags;

            muxer.writeSampleData(trackIndex, data, bufferInfo);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void setOutputFormat(final MediaFormat format) {
        lock.lock();
        try {
            // A started muxer cannot take another track, so a second format call throws.
            if (started) {
                throw new IllegalStateException("Output format changed after muxer already started");
            }

            if (muxer == null) {
                Verbose.debugW(() -> "Muxer is null during format change, skipping", Verbose.LogTag.SCREEN_RECORDING);
                return;
            }

            trackIndex = muxer.addTrack(format);
            muxer.start();
            started = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final File getOutputFile() {
        return file;
    }

    @Override
    public final void finalizeSink() {
        lock.lock();
        try {
            // Repeated calls return early once stopped is set.
            if (stopped) {
                return;
            }

            if (muxer != null && started) {
                try {
                    muxer.stop();
                } finally {
                    // started is cleared even if stop throws, so close will not try to stop again;
                    // stopped then remains false.
                    started = false;
                }
            }

            stopped = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void close() {
        lock.lock();
        try {
            if (muxer != null) {
                // close still stops a muxer that was started but never finalized. A stop failure
                // is logged rather than thrown, so release still runs.
                if (started && !stopped) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        Verbose.debugW(() -> "Failed to stop muxer during close: " + e.getMessage(), Verbose.LogTag.SCREEN_RECORDING);
                    } finally {
                        started = false;
                    }
                }

                try {
                    muxer.release();
                } catch (Exception e) {
                    Verbose.debugW(() -> "Failed to release muxer: " + e.getMessage(), Verbose.LogTag.SCREEN_RECORDING);
                }

                // With the muxer nulled, a later setOutputFormat logs and returns, and a repeated
                // close does nothing.
                muxer = null;
            }
        } finally {
            lock.unlock();
        }
    }
}
