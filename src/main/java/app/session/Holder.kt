package app.session

import com.uxcam.RecordingCallbackHolder
import com.uxcam.screenaction.log.Verbose
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The video controller (the provider's ScreenVideoController): for each session it runs the
 * chosen encoder on the recording pipeline's frames, and its [EncoderListener] hands the finished
 * file through [VideoPostProcessor] to upload as [VideoData]. [HolderFactory] builds the one the
 * process shares through ScreenVideoControllerProvider.
 */
class Holder {
    @JvmField var telemetry = EncodingTelemetry()
    @JvmField val videoProcessor = VideoPostProcessor()
    @JvmField var backend = EncoderBackend.MEDIACODEC_SURFACE
    @JvmField var sessionId: String? = null
    @JvmField var sessionRequest: SessionContext? = null
    @JvmField var sessionConfig: EncoderConfig? = null
    /** Set once the session's stop has begun; an encoder failure then ends the video. */
    @Volatile @JvmField var finishing = false
    @JvmField var recordingCallback: RecordingCallbackHolder? = null
    private var encoder: RecorderListener? = null
    internal var scheduler: FrameScheduler? = null

    /** Starts the session's video on the pipeline's frames; [startNs] is the recording anchor. */
    internal fun start(session: SessionContext, frames: FrameFetcher, telemetry: EncodingTelemetry, startNs: Long) {
        val video = session.videoConfig ?: return
        val settings = EncoderSettings().apply {
            width = video.width
            height = video.height
            bitRate = video.bitrate
            frameRate = video.frameRate.toInt().coerceAtLeast(1)
            keyFrameInterval = video.iFrameIntervalSec
            codecName = video.mime
            quality = video.quality
            outputFile = File(session.sessionFolder, FileNameProvider.getVideoFileName(true))
            useGl = ServiceContainer.getInstance().dataTransfer.encrypted
        }
        this.telemetry = telemetry
        telemetry.selectedBackend = video.encoderBackend
        backend = video.encoderBackend
        sessionId = session.localSessionId
        sessionRequest = session
        sessionConfig = EncoderConfig(settings)
        finishing = false
        val handle = ScreenFrameProvider(ServiceContainer.getInstance().getSessionStore(), telemetry, frames)
        // The backend CodecSelector chose: the CPU encoder, else MediaCodec from a surface.
        val recorder = if (backend == EncoderBackend.JCODEC) SoftwareRecorder(sessionConfig!!, handle)
            else MediaCodecSurfaceEncoder(sessionConfig, handle, telemetry)
        encoder = recorder
        recorder.onEncoderReady(EncoderListener(this))
        recorder.onStart()
        // A failed configuration went to handleEncodingError, which dropped the encoder.
        if (encoder == null) return
        scheduler = FrameScheduler(frames, recorder, settings.frameRate, startNs, SampleTiming(false, 0L, 1L))
            .also { it.start() }
    }

    /** Ends the session's video at the stop anchor, [relativeMs] after the start. */
    fun stopAt(relativeMs: Long) {
        finishing = true
        val anchorUs = relativeMs * 1000L
        scheduler?.let { runBlocking { it.drainAt(anchorUs) } }
        scheduler = null
        encoder?.let {
            it.onStopAt(anchorUs)
            it.onRelease()
        }
        encoder = null
    }

    /** The stop brought no video: the session is uploaded with its data alone. */
    fun finishWithError(e: Exception) {
        telemetry.errorCount.incrementAndGet()
        onVideoProcessed(null, false)
    }

    /** The encoder failed while recording: the video stops here and the session goes on data-only. */
    fun handleEncodingError(e: Exception) {
        Verbose.debugE({ "Video encoding failed: $e" }, Verbose.LogTag.SCREEN_RECORDING)
        telemetry.failureCount.incrementAndGet()
        scheduler?.let { runBlocking { it.releasePending() } }
        scheduler = null
        (encoder as? MediaCodecSurfaceEncoder)?.releaseResources()
        encoder = null
        onVideoProcessed(null, false)
    }

    /** Hands the session's video (null when there is none) to upload. */
    fun onVideoProcessed(file: File?, encrypted: Boolean) {
        val session = sessionRequest ?: return
        // A session left without a video hands its data file on as data-only.
        if (file == null) ServiceContainer.getInstance().recordingState.screenRecordingEnabled = false
        UploadManager.getInstance().enqueueVideoProcessing(
            VideoData(session.localSessionId, session.backendSessionId, file, file?.length() ?: 0L, encrypted, session.sessionFolder)
        )
    }
}
