package app.session

import com.uxcam.screenaction.log.Verbose

import java.util.concurrent.locks.ReentrantLock

/**
 * Manages the recording pipeline lifecycle.
 *
 * This class handles:
 * - Pipeline creation and initialization
 * - Atomic pipeline swap for session changes
 * - Recording infrastructure lifecycle
 *
 * @param screenTagManager Manager for screen tags
 * @param sessionRepository Repository for session configuration
 * @param sessionLifecycleManager Manager for session timing
 * @param dataSink Output sink for fact records
 */
internal class RecordingController(
    private val screenTagManager: ScreenResolver,
    private val sessionRepository: SessionPropertyStore,
    private val sessionLifecycleManager: LifecycleManager,
    private val dataSink: FactStore,
) {
    /**
     * Invoked only from initialize, under the lock; a throw leaves initialized false, so a later
     * initialize call retries it.
     */
    private val recordingInfraInitializer: () -> Any? = FrameCaptureInitializer

    internal val pipelineHolder = PipelineContextSwapper()
    /**
     * Serializes initialize and start. markPipelineReady does not take it.
     */
    private val lock = ReentrantLock()

    /**
     * Volatile so the unlocked fast-path read in initialize sees a write made under the lock.
     */
    @Volatile
    var initialized = false

    /**
     * Overwritten by every createPipeline call, so it always refers to the telemetry of the most
     * recently built pipeline.
     */
    var telemetry: EncodingTelemetry? = null

    /**
     * Create a new pipeline context with all components.
     *
     * This creates a complete pipeline:
     * ScreenTransitionTracker -> ScreenshotManager -> FrameTransformer -> FrameFetcher
     *
     * @param config Pipeline configuration with resolution and compression settings
     * @param epoch Session manager epoch the pipeline belongs to
     * @param telemetry Encoder telemetry collector
     * @return Configured [PipelineContext]
     */
    fun createPipeline(
        config: FramePipelineConfig,
        epoch: Long,
        telemetry: EncodingTelemetry,
    ): PipelineContext {
        this.telemetry = telemetry

        // Independent components
        val transitionTracker =
            ScreenTransitionTracker(
                screenTagManager = screenTagManager,
                sessionRepository = sessionRepository,
            )

        // Built before FrameFetcher, which takes it as its sessionController.
        val sessionController =
            ScreenshotManager(
                screenContextProvider = transitionTracker,
                sessionRepository = sessionRepository,
                telemetry = telemetry,
                config = config,
                eventSink = dataSink,
            )

        // Coordinator components with dependencies
        val forwardingStrategy =
            FrameTransformer(
                config = config,
                encoderTelemetry = telemetry,
            )

        val videoEncoder =
            FrameFetcher(
                bitmapProducer = sessionController,
                config = config,
                transformationPipeline = forwardingStrategy,
                telemetry = telemetry,
            )

        val context =
            PipelineContext(
                screenContextProvider = transitionTracker,
                bitmapProducer = sessionController,
                frameSink = videoEncoder,
                config = config,
                epoch = epoch,
            )

        // Mark ready unless already closed
        if (!context.isClosed) {
            context.isReady = true
        }

        return context
    }

    /**
     * Initialize recording infrastructure.
     * Idempotent — safe to call multiple times.
     */
    @Suppress("TooGenericExceptionCaught")
    fun initialize() {
        // Fast path without locking once initialization has succeeded.
        if (initialized) return

        lock.lock()
        try {
            if (initialized) return // Double-check after acquiring lock

            try {
                // initialized is set only after this returns normally. An Exception skips the
                // assignment, so the next call tries again.
                recordingInfraInitializer()
                initialized = true
            } catch (e: Exception) {
                // The failure is logged only when both verbose and debug are enabled. Otherwise it
                // is dropped without a trace.
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to initialize recording infrastructure: ${e.message}",
                            Verbose.LogLevel.WARNING,
                            tag,
                        )
                    } catch (e1: Exception) {
                        // A failure while logging is printed rather than rethrown, so an Exception
                        // never escapes initialize.
                        e1.printStackTrace()
                    }
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Ensure a pipeline context exists for the current session.
     *
     * If a pipeline already exists, does nothing (idempotent).
     * If [force] is true, always creates a new pipeline.
     *
     * @param telemetry Encoder telemetry collector
     * @param config Pipeline configuration
     * @param force If true, always create even if pipeline exists
     */
    fun start(
        telemetry: EncodingTelemetry,
        config: FramePipelineConfig,
        force: Boolean,
    ) {
        lock.lock()
        try {
            // An existing pipeline is kept unless force is set. The check and the swap share one
            // lock hold, so two concurrent starts cannot both build.
            if (pipelineHolder.pipelineFactory.get() != null && !force) return

            // The pipeline carries the session manager's epoch, read when start runs.
            val context = createPipeline(config, sessionLifecycleManager.epoch.get(), telemetry)
            pipelineHolder.swapContext(context)
        } finally {
            lock.unlock()
        }
    }

    /** Closes the current pipeline, so no further frame is captured. */
    fun stop() {
        pipelineHolder.current.getAndSet(null)?.close()
    }

    /**
     * Mark the current pipeline ready, if there is one and it is not closed.
     * Failures are logged, never thrown.
     */
    fun markPipelineReady() {
        // Reads the current context once, without the lock, and returns quietly when there is
        // none.
        val ctx = pipelineHolder.pipelineFactory.get() ?: return
        try {
            if (!ctx.isClosed) {
                ctx.isReady = true
            }
        } catch (e: Throwable) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to mark pipeline ready: ${e.message}",
                        Verbose.LogLevel.WARNING,
                        tag,
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }
}
