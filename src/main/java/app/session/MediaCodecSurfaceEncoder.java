/*
 * Encodes captured frames to video by drawing each one onto a MediaCodec input surface and writing
 * the codec's output to a VideoSink. onStart configures the codec and sink once per run. Each
 * encodeFrame queues the frame's presentation time, draws, and drains ready output. The queue is
 * needed because drainEncoder stamps each encoded sample with the oldest queued time instead of
 * the codec's own. onStopAt or onStop drains to end of stream, finalizes the sink and reports
 * completion or failure to the listener. onRelease ends everything and resets the frame handler.
 * started and released gate every entry point, and the queue is shared only under queueLock.
 */
package app.session;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public final class MediaCodecSurfaceEncoder implements RecorderListener {

    /**
     * Pulls every available encoded buffer from the codec and hands non-empty ones to the sink.
     * With endOfStream false it returns once the codec has nothing ready. With true it first
     * signals end of input, then keeps polling until the buffer flagged end of stream is released,
     * so the sink gets the last samples before onStop finalizes it.
     */
    public final void drainEncoder(boolean endOfStream) {
        // Without a sink, output buffers are left in the codec rather than dequeued and discarded.
        if (this.sink == null) {
            Verbose.debugW(() -> "Video sink is null; skipping drainEncoder()", Verbose.LogTag.SCREEN_RECORDING);
            return;
        }
        if (endOfStream) {
            MediaCodec encoder = this.encoder;
            if (encoder != null) {
                encoder.signalEndOfInputStream();
            }
        }
        while (true) {
            // The field is read on every pass; once it is null the loop exits without waiting for
            // end of stream.
            MediaCodec encoder = this.encoder;
            if (encoder == null) {
                return;
            }
            // The timeout is 10,000 microseconds, so each empty poll waits at most 10 ms.
            int encoderStatus = encoder.dequeueOutputBuffer(this.bufferInfo, 10000L);
            // -1 is MediaCodec's try-again-later status.
            if (encoderStatus == -1) {
                // No output available: keep waiting only while draining to end of stream
                if (endOfStream) {
                    continue;
                }
                return;
            }
            // -2 is MediaCodec's output-format-changed status; its format carries the codec config
            // the sink writes as its header. A second one within one configuration is treated as
            // fatal.
            if (encoderStatus == -2) {
                if (this.formatReceived) {
                    throw new RuntimeException("format changed twice");
                }
                try {
                    MediaFormat newFormat = this.encoder.getOutputFormat();
                    this.sink.setOutputFormat(newFormat);
                    this.formatReceived = true;
                } catch (IOException e) {
                    Verbose.debugE(() -> "Failed to write output format to sink", Verbose.LogTag.SCREEN_RECORDING);
                }
                continue;
            }
            // Any other negative status carries no buffer index and is skipped.
            if (encoderStatus < 0) {
                continue;
            }
            ByteBuffer outputBuffer = this.encoder.getOutputBuffer(encoderStatus);
            if (outputBuffer == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }
            // Codec config data is delivered through the output format, not as a sample
            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Zeroing the size skips the write below, but the buffer is still released to the
                // codec.
                this.bufferInfo.size = 0;
            }
            if (this.bufferInfo.size != 0) {
                // Each non-empty output takes the oldest queued draw time, so samples pair with
                // timestamps by order, one per frame posted in encodeFrame. An empty queue leaves
                // -1, and the sample is dropped.
                long longValue = -1;
                ReentrantLock reentrantLock = this.queueLock;
                reentrantLock.lock();
                try {
                    Long ptsUs = (Long) this.pendingPtsUs.pollFirst();
                    if (ptsUs != null) {
                        longValue = ptsUs.longValue();
                    }
                } finally {
                    reentrantLock.unlock();
                }
                this.bufferInfo.presentationTimeUs = longValue;
                long ptsUs2 = this.bufferInfo.presentationTimeUs;
                boolean sampleHandled = false;
                if (ptsUs2 >= 0) {
                    // stopAnchorUs stays -1 until onStopAt sets it.
                    long endPts = this.stopAnchorUs.get();
                    // Samples past the stop anchor are dropped; the anchor sample itself is written only once
                    if ((endPts < 0 || ptsUs2 <= endPts)
                            && (endPts < 0 || ptsUs2 != endPts || (!this.anchorFrameSent.get() && this.lastPresentationUs != ptsUs2))) {
                        if (endPts >= 0 && ptsUs2 == endPts) {
                            this.anchorFrameSent.set(true);
                        }
                        // If a sample at the anchor time was written before onStopAt set the
                        // anchor, this value equals it and blocks a second copy.
                        this.lastPresentationUs = ptsUs2;
                        // Bounds the buffer to offset through offset + size, so with offset 0 and
                        // size 4,096 the sink sees bytes 0 to 4,095 only.
                        outputBuffer.position(this.bufferInfo.offset);
                        outputBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);
                        try {
                            this.sink.writeSample(this.bufferInfo.flags, this.bufferInfo.presentationTimeUs, outputBuffer);
                            // Counts only successful writes; onStop treats a count of zero as a
                            // session without video.
                            this.framesWritten.incrementAndGet();
                        } catch (IOException e) {
                            Verbose.debugW(() -> "Failed to write sample to sink: " + e.getMessage(),
                                    Verbose.LogTag.SCREEN_RECORDING);
                        }
                        // A failed write is logged above and still counts as handled, so no drop
                        // warning follows.
                        sampleHandled = true;
                    }
                }
                // Every sample not written logs this same warning, whether its time was missing or
                // it fell past the stop anchor.
                if (!sampleHandled) {
                    Verbose.debugW(() -> "Dropping encoded sample with no queued presentation timestamp",
                            Verbose.LogTag.SCREEN_RECORDING);
                }
            }
            // Every dequeued buffer goes back to the codec, written or not, because the codec
            // needs its output buffers returned to keep producing output.
            this.encoder.releaseOutputBuffer(encoderStatus, false);
            // The end-of-stream flag, which follows signalEndOfInputStream, ends the drain.
            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /**
     * Builds a fresh surface-input encoder from config and then creates the sink. Any codec,
     * surface and sink from an earlier run are released first, and formatReceived is reset, so the
     * new codec may report its format again.
     */
    public final void configureEncoder() throws IOException {
        releaseResources();
        this.formatReceived = false;
        this.bufferInfo = new MediaCodec.BufferInfo();
        String encoderMime = this.config.codecName;
        int encoderBitRate = this.config.bitRate;
        int encoderFrameRate = this.config.frameRate;
        int encoderKeyFrameInterval = this.config.keyFrameInterval;
        MediaFormat format = MediaFormat.createVideoFormat(encoderMime, this.config.width, this.config.height);
        // COLOR_FormatSurface: frames are fed through the encoder's input surface
        format.setInteger("color-format", 2130708361);
        format.setInteger("bitrate", encoderBitRate);
        format.setInteger("frame-rate", encoderFrameRate);
        format.setInteger("i-frame-interval", encoderKeyFrameInterval);
        format.setInteger("stride", this.config.width);
        format.setInteger("slice-height", this.config.height);
        MediaCodec createEncoderByType = MediaCodec.createEncoderByType(this.config.codecName);
        this.encoder = createEncoderByType;
        // Flag 1 is MediaCodec's encode flag; no output surface or crypto is used.
        createEncoderByType.configure(format, null, null, 1);
        // MediaCodec requires the input surface to be created after configure and before start.
        this.inputSurface = this.encoder.createInputSurface();
        this.encoder.start();
        // The crash_safe_video flag is passed to OutputFactory, which builds the sink for this
        // run.
        boolean crashSafeOutput = FeatureFlags.INSTANCE.isEnabled("crash_safe_video");
        this.sink = OutputFactory.createOutput(this.config, crashSafeOutput);
    }

    /**
     * Converts a frame's relative capture time from milliseconds to microseconds, for example
     * 1,500 ms to 1,500,000 µs. A negative time is logged as a dropped frame and returns -1, which
     * encodeFrame rejects.
     */
    public static long getFramePresentationUs(FramePacket framePacket) {
        long captureRelativeMs = framePacket.getCaptureTimeRelativeMs();
        if (captureRelativeMs >= 0) {
            return captureRelativeMs * 1000;
        }
        HashMap<String, String> metadata = new HashMap<>();
        String event = "[ #event# ]".replace("#event#", "Encoder Frame Dropped");
        metadata.put("site_of_error", "MediaCodecSurfaceEncoder::getFramePresentationUs()");
        metadata.put("reason", "FramePacket arrived with negative captureTimeRelativeMs");
        UxLogger.logWarning(event, metadata);
        return -1L;
    }

    @Override
    public final void onEncoderReady(EncoderListener listener) {
        // The stored listener later receives failures from onStart and finishWithoutVideo, and the
        // final outcome from onStop.
        this.listener = listener;
    }

    @Override
    public final void onStopAt(long drawTimestampUs) {
        this.stopAnchorUs.set(drawTimestampUs);
        onStop();
    }

    @Override
    public final void onStart() {
        if (this.released.get()) {
            throw new IllegalStateException("Encoder has been released");
        }
        if (this.started.compareAndSet(false, true)) {
            try {
                configureEncoder();
            } catch (Exception e) {
                Verbose.debugE(() -> {
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    return message;
                }, Verbose.LogTag.SCREEN_RECORDING);
                EncoderListener listener = this.listener;
                if (listener != null) {
                    listener.onEncodingFailed(e);
                }
            }
        }
    }

    @Override
    public final void onRelease() {
        if (this.released.compareAndSet(false, true)) {
            onStop();
            releaseResources();
            this.frameHandler.reset();
        }
    }

    @Override
    public final void onStop() {
        if (this.started.compareAndSet(true, false)) {
            try {
                Exception sinkException = null;
                // Draining first pushes the codec's remaining samples into the sink before it is
                // finalized.
                if (this.encoder != null) {
                    drainEncoder(true);
                }
                try {
                    VideoSink v3 = this.sink;
                    if (v3 != null) {
                        v3.finalizeSink();
                    }
                } catch (Exception e) {
                    sinkException = e;
                    Verbose.debugE(() -> "Failed to finalize video sink", Verbose.LogTag.SCREEN_RECORDING);
                }
                VideoSink v4 = this.sink;
                // The sink's own file is checked first; without a sink, the configured output path
                // is used.
                File outputFile = null;
                if (v4 != null) {
                    outputFile = v4.getOutputFile();
                } else {
                    outputFile = this.config.outputFile;
                }
                // -1 marks a missing file.
                long fileSize = -1;
                if (outputFile.exists()) {
                    fileSize = outputFile.length();
                }
                // This check comes before the size checks. With no frames, the file is deleted and
                // the run is reported as a data-only failure whatever its size.
                if (this.framesWritten.get() == 0) {
                    finishWithoutVideo(outputFile);
                    return;
                }
                String sinkMessage = sinkException != null ? sinkException.getMessage() : "none";
                String checkMsg = "MediaCodecSurface encoding finished - fileSize=" + fileSize + " bytes, file=" + outputFile.getAbsolutePath() + ", sinkException=" + sinkMessage;
                Verbose.debugD(() -> checkMsg, Verbose.LogTag.SCREEN_RECORDING);
                // Frames were written, but the file is missing (-1) or empty (0), so the run is
                // reported as a RecoveryException.
                if (fileSize <= 0) {
                    String errorMsg = String.format("Video file is %d bytes after encoding (expected > 0). File: %s, SinkException: %s", Long.valueOf(fileSize), outputFile.getAbsolutePath(), sinkMessage);
                    Verbose.debugE(() -> errorMsg, Verbose.LogTag.SCREEN_RECORDING);
                    HashMap<String, String> errorMetadata = new HashMap<>();
                    String errorEvent = "[ #event# ]".replace("#event#", "MediaCodecSurfaceEncoder::stop()");
                    errorMetadata.put("reason", "Video file has 0 bytes after sink finish");
                    errorMetadata.put("file_size", String.valueOf(fileSize));
                    errorMetadata.put("file_path", outputFile.getAbsolutePath());
                    errorMetadata.put("sink_exception", sinkMessage);
                    UxLogger.logError(errorEvent, errorMetadata);
                    EncoderListener listener = this.listener;
                    if (listener != null) {
                        listener.onEncodingFailed(new RecoveryException(errorMsg));
                    }
                } else if (sinkException != null) {
                    long size = fileSize;
                    Verbose.debugW(() -> "Sink had exception but file size is valid (" + size + " bytes), reporting as failed",
                            Verbose.LogTag.SCREEN_RECORDING);
                    EncoderListener listener = this.listener;
                    if (listener != null) {
                        listener.onEncodingFailed(sinkException);
                    }
                } else {
                    EncoderListener listener = this.listener;
                    if (listener != null) {
                        listener.onEncodingComplete(outputFile);
                    }
                }
            } catch (Exception e) {
                // Any exception from draining, the file checks or a listener callback lands here
                // and is passed to onEncodingFailed.
                Verbose.debugE(() -> {
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    return message;
                }, Verbose.LogTag.SCREEN_RECORDING);
                EncoderListener listener = this.listener;
                if (listener != null) {
                    listener.onEncodingFailed(e);
                }
            }
        }
    }

    @Override
    public final void encodeFrame(FramePacket framePacket) {
        EncodingTelemetry encodeStats;
        try {
            if (this.started.get() && !this.released.get()) {
                encodeStats = this.encodeStats;
                long encodeStart = System.currentTimeMillis();
                // The surface is null when configuration failed or resources were released.
                if (this.inputSurface == null) {
                    return;
                }
                try {
                    long pts = getFramePresentationUs(framePacket);
                    if (pts < 0) {
                        Verbose.debugW(() -> "Dropping frame with invalid presentation timestamp",
                                Verbose.LogTag.SCREEN_RECORDING);
                        return;
                    }
                    long endPts = this.stopAnchorUs.get();
                    // Frames past the stop anchor would be dropped in drainEncoder anyway, so they
                    // are not drawn; an anchor of 5,000,000 µs rejects a frame at 5,033,000 µs.
                    if (endPts >= 0 && pts > endPts) {
                        Verbose.debugW(() -> "Dropping frame after terminal stop anchor",
                                Verbose.LogTag.SCREEN_RECORDING);
                        return;
                    }
                    // A null dirty rect locks the whole surface. A null canvas skips the frame
                    // before its time is queued.
                    Canvas canvas = this.inputSurface.lockCanvas(null);
                    if (canvas == null) {
                        return;
                    }
                    try {
                        ReentrantLock reentrantLock = this.queueLock;
                        reentrantLock.lock();
                        try {
                            // The time is queued before the frame is posted, so it is waiting when
                            // the encoded sample comes out. Queue order must match draw order.
                            this.pendingPtsUs.add(pts);
                        } finally {
                            reentrantLock.unlock();
                        }
                        BitmapRenderer.drawScaled(framePacket, canvas, this.config.width, this.config.height);
                        this.inputSurface.unlockCanvasAndPost(canvas);
                        // A non-blocking drain takes only the output ready now.
                        drainEncoder(false);
                        if (encodeStats != null) {
                            // The elapsed time covers the draw, post and drain, and is recorded
                            // only for frames that rendered without error.
                            long encodeTime = System.currentTimeMillis() - encodeStart;
                            encodeStats.framesEncoded.incrementAndGet();
                            encodeStats.encodeTimeMs.addAndGet(encodeTime);
                        }
                    } catch (Exception renderError) {
                        try {
                            // Unlocking on failure keeps the surface from staying locked; the
                            // error is then rethrown to be logged and reported below.
                            this.inputSurface.unlockCanvasAndPost(canvas);
                        } catch (Exception unlockError) {
                            Verbose.debugW(() -> "Failed to unlock canvas after render error",
                                    Verbose.LogTag.SCREEN_RECORDING);
                        }
                        throw renderError;
                    }
                } catch (Exception e) {
                    Verbose.debugE(() -> {
                        String message = e.getMessage();
                        Objects.requireNonNull(message);
                        return message;
                    }, Verbose.LogTag.SCREEN_RECORDING);
                    // Render and encode failures go to the SDK event log as well as the debug log.
                    SdkEventLogger report = new SdkEventLogger().event("MediaCodecSurfaceEncoder::encodeFrame()");
                    report.put("reason", e.getMessage());
                    report.send(1);
                }
            }
        } finally {
            frameHandler.recycle(framePacket);
        }
    }

    /**
     * FIFO of presentation times in microseconds, one per frame posted to the input surface,
     * consumed in order by drainEncoder. Every access in this class holds queueLock.
     */
    public final ArrayDeque pendingPtsUs = new ArrayDeque();
    public final ReentrantLock queueLock = new ReentrantLock();
    public final AtomicLong stopAnchorUs = new AtomicLong(-1);
    /**
     * Set once the sample exactly at the stop anchor has been written, so later samples at that
     * time are dropped.
     */
    public final AtomicBoolean anchorFrameSent = new AtomicBoolean(false);
    /**
     * Counts successful sink writes; zero at stop means the session had no video.
     */
    public final AtomicInteger framesWritten = new AtomicInteger(0);
    /**
     * Guards against a second format-changed status within one configuration.
     */
    public boolean formatReceived = false;
    /**
     * Long.MIN_VALUE matches no real timestamp, so the anchor check passes until a sample is
     * written.
     */
    public long lastPresentationUs = Long.MIN_VALUE;

    /**
     * started is true from a successful start claim until onStop flips it back. released is set
     * once by onRelease.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean released = new AtomicBoolean(false);
    public final EncoderConfig config;
    public final SessionHandle frameHandler;
    public MediaCodec encoder;
    public VideoSink sink;
    public EncoderListener listener;
    public final EncodingTelemetry encodeStats;

    public Surface inputSurface;
    /**
     * Reused for every dequeue and replaced in configureEncoder.
     */
    public MediaCodec.BufferInfo bufferInfo;

    public MediaCodecSurfaceEncoder(EncoderConfig encoderConfig, SessionHandle h, EncodingTelemetry stats) {
        this.config = encoderConfig;
        this.frameHandler = h;
        this.encodeStats = stats;
    }

    /**
     * Stops and releases the codec, then releases the input surface, then closes the sink. Each
     * step has its own try, so a failure in one still lets the others run. A field is nulled only
     * when its step succeeds.
     */
    public final void releaseResources() {
        try {
            if (this.encoder != null) {
                this.encoder.stop();
                this.encoder.release();
                this.encoder = null;
            }
        } catch (Exception e) {
            Verbose.debugE(() -> "Failed to release encoder: " + (e.getMessage() != null ? e.getMessage() : e.toString()),
                    Verbose.LogTag.SCREEN_RECORDING);
        }
        try {
            if (this.inputSurface != null) {
                this.inputSurface.release();
                this.inputSurface = null;
            }
        } catch (Exception e) {
            Verbose.debugE(() -> "Failed to release surface: " + (e.getMessage() != null ? e.getMessage() : e.toString()),
                    Verbose.LogTag.SCREEN_RECORDING);
        }
        try {
            if (this.sink != null) {
                this.sink.close();
                this.sink = null;
            }
        } catch (Exception e) {
            Verbose.debugE(() -> "Failed to close video sink: " + (e.getMessage() != null ? e.getMessage() : e.toString()),
                    Verbose.LogTag.SCREEN_RECORDING);
        }
    }

    /**
     * Handles a run where no sample reached the sink. It logs a warning with the file's size (-1
     * if missing) and path, then deletes the file, ignoring any failure. It reports a
     * RecoveryException, so the listener sees the session as data-only rather than complete.
     */
    public final void finishWithoutVideo(File file2) {
        Verbose.debugW(() -> "No video frames were encoded; treating session as data-only",
                Verbose.LogTag.SCREEN_RECORDING);
        HashMap<String, String> metadata = new HashMap<>();
        String event = "[ #event# ]".replace("#event#", "MediaCodecSurfaceEncoder::stop()");
        metadata.put("reason", "No video frames were encoded; treating session as data-only");
        metadata.put("file_size", String.valueOf(file2.exists() ? file2.length() : -1L));
        metadata.put("file_path", file2.getAbsolutePath());
        UxLogger.logWarning(event, metadata);
        try {
            if (file2.exists()) {
                file2.delete();
            }
        } catch (Exception ignored) {
        }
        EncoderListener listener2 = this.listener;
        if (listener2 != null) {
            listener2.onEncodingFailed(new RecoveryException("No video frames were encoded; treating session as data-only"));
        }
    }
}
