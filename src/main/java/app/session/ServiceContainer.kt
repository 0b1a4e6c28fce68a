/*
 * Holds the session's shared settings, state objects and locks, and builds its services on demand,
 * wiring each from others fetched through the getters. getInstance() creates the shared container
 * once, under a lock, from the process-wide screenshot and screen-action modules. Most getters
 * build a service when its field is null and keep it. The frame store, frame recorder, capture
 * scheduler, capture controller, uploader, session state manager and foreground listener getters
 * recheck under their own ReentrantLock; the others assign without one. Because getters call each
 * other, asking for the lifecycle handler also builds whichever of the store, event log, recording
 * manager, pipeline and foreground listener is still missing.
 */
package app.session

import android.app.Application
import app.analytics.EventBridge
import app.screenaction.ScreenActionModule
import app.screenshot.ScreenshotModule
import com.uxcam.Backstop
import com.uxcam.i2_2
import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import screentracker.ScreenTracker

/**
 * screenshotModule supplies the screenshot state holder and occlusion rules repository that the
 * gesture tracker, window scan and occlusion controller getters are built with.
 */
internal class ServiceContainer(
    @JvmField val screenshotModule: ScreenshotModule,
    @JvmField val screenActionModule: ScreenActionModule
) {

    @JvmField val sequenceGenerator: SequenceGenerator = SequenceGenerator()
    @Volatile @JvmField var captureLimits: CaptureLimits = CaptureLimits(100, 2000, 100, 20, 1024)

    @Volatile @JvmField var sessionConfigFlags: StorageSettings? =
        StorageSettings(JSONObject(), 0, false, true, 0, false)
    @Volatile @JvmField var filterConfig: FilterConfig? = FilterConfig()

    @JvmField val recordingState: RecordingState = RecordingState()
    /** Whether the session's data file and video are written encrypted. */
    @JvmField val dataTransfer: DataTransfer = DataTransfer()
    /** The event items buffered before a start (StartSessionJob empties them). */
    @JvmField val eventBuffer: BufferedEvents = BufferedEvents()
    /**
     * Nullable and volatile, but sessionState dereferences it with !!, so reading sessionState
     * while this is null throws NullPointerException.
     */
    @Volatile @JvmField var featureFlags: FeatureFlags? = FeatureFlags(false, false, false, false, 0, 0, 0, 1023)
    /** The verified-settings flags SettingsApplier sets (the featureFlags object in place). */
    val sessionState: FeatureFlags get() = featureFlags!!
    /** Screen actions for gestures and improved (all-window) capture. */
    @JvmField val settings: SdkSettings = SdkSettings()
    /** A pending opt-in/opt-out that the next session start stores. */
    @JvmField val optOut: OptOutRequest = OptOutRequest()
    /** The verified video quality while recording is enabled. */
    @Volatile @JvmField var recordingConfig: RecordingConfig = RecordingConfig()

    @Volatile @JvmField var primaryId: String? = null
    @Volatile @JvmField var secondaryId: String? = null

    @Volatile @JvmField var screenshotModuleName: String = ""

    @Volatile @JvmField var sessionId: String = ""

    @Volatile @JvmField var version: String = "{}"
    @Volatile @JvmField var logLevel: Int = 4
    @Volatile @JvmField var enabled: Boolean = true

    /**
     * A ConcurrentSkipListSet: threads can add and read tags without a lock, a repeated tag is
     * kept once, and iteration follows string order.
     */
    @JvmField val pendingTags: MutableSet<String> = ConcurrentSkipListSet()
    /**
     * Kotlin's lazy, in its default synchronized mode, calls the factory once, on the first read
     * of .value, and later reads return that result. getFrameRecorder, getGestureTracker and
     * getPipeline read it.
     */
    @JvmField val taskRunner: Lazy<GestureTracker> = lazy(RecordingSessionFactory(this))
    @JvmField val fragmentTracker: FragmentTracker = FragmentTracker()

    /**
     * Each lock used below serialises only the creation step of one getter, such as frameStoreLock
     * in getFrameStore. Building one service therefore does not block readers of the others once
     * they exist.
     */
    @JvmField val auxiliaryLock = ReentrantLock()
    @JvmField val captureControllerLock = ReentrantLock()
    @JvmField val frameRecorderLock = ReentrantLock()
    @JvmField val frameStoreLock = ReentrantLock()
    @JvmField val gestureBufferLock = ReentrantLock()
    @JvmField val captureSchedulerLock = ReentrantLock()
    @JvmField val sessionStateLock = ReentrantLock()
    @JvmField val reserveLock = ReentrantLock()
    @JvmField val foregroundListenerLock = ReentrantLock()

    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as the recording watcher's
     * snapshot collector, from cancelling the scope and its other jobs; work runs on
     * Dispatchers.IO.
     */
    @JvmField val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built once on the first .value; getMaskingEngine reads it for both the mask cache and the
     * engine, so they share one config.
     */
    @JvmField val maskConfig: Lazy<MaskConfig> = lazy(MaskConfigInitializer)
    @JvmField val uploaderLock = ReentrantLock()
    @JvmField val deferredService: Lazy<RecordingStopHandler> = lazy(PayloadFactory(this))
    @JvmField val deferredProvider: Lazy<TrackSlot> = lazy(SessionFactory(this))
    @JvmField val defaults: Lazy<PlaybackCounters> = lazy(PlaybackCountersFactory)
    @JvmField val defaultsProvider: Lazy<PreDrawListenerRegistry> = lazy(NewInstanceProvider)

    /**
     * Cached services: each stays null until its getter builds it, so code that reads a field
     * directly rather than through the getter can find null.
     */
    @JvmField var sessionRepository: FragmentTracker? = null
    @JvmField var rageClickDetector: RageTapTracker? = null
    @JvmField var syncController: SyncController? = null
    @JvmField var timedDelayer: EventPayloadBuilder? = null
    @JvmField var configHolder: UXConfigHolder? = null
    @JvmField var sessionCoordinator: i2_2? = null
    @JvmField var sessionStore: SessionPropertyStore? = null
    @JvmField var appInfoSource: DefaultAppInfoSource? = null
    @JvmField var eventBridge: EventBridge? = null
    @JvmField var recordingCoordinator: SessionInitializer? = null
    @JvmField var lifecycleHandler: SessionStarter? = null
    @JvmField var cancelRegistry: CancelRegistry? = null
    @JvmField var sessionStarter: SessionCoordinator? = null
    @JvmField var recordingManager: LifecycleManager? = null
    @JvmField var recordingWatcher: LifecycleGuard? = null
    @JvmField var timeSource: DefaultTimeSource? = null
    @Volatile @JvmField var sessionStateManager: ActivityLifecycleHandler? = null
    @Volatile @JvmField var screenTracker: ScreenTracker? = null
    @Volatile @JvmField var foregroundListener: SessionLifecycleCoordinator? = null
    @JvmField var pipeline: Backstop? = null
    /** The remote event logger UxLogger hands messages to; nothing builds one, so UxLogger writes locally. */
    @JvmField var headerBuilder: EventLogger? = null
    /** The slot template the periodic data writer's slot copies its id from (nothing starts that writer). */
    @JvmField var trackInfo: TrackSlot = TrackSlot(0)
    @JvmField var memoryInfoProvider: MemoryInfoReader? = null
    @JvmField var touchTracker: TouchTracker? = null
    @JvmField var windowTracker: FloatHolder? = null
    @JvmField var screenshotPipeline: TimelineDependencies? = null
    @JvmField var screenCapturer: ScreenTaggingCoordinator? = null
    @Volatile @JvmField var frameStore: FactStore? = null
    @Volatile @JvmField var captureScheduler: CaptureScheduler? = null
    @JvmField var sessionSettings: EncodeState? = null
    @Volatile @JvmField var frameRecorder: RecordingResetter? = null
    @Volatile @JvmField var captureController: FragmentScreenSource? = null
    @Volatile @JvmField var uploadMonitor: UploadMonitor? = null
    @Volatile @JvmField var gestureBuffer: TimelineProjector? = null
    @JvmField var networkStateTracker: SettingsState? = null
    @JvmField var occlusionResolver: OcclusionResolver? = null
    @JvmField var maskingEngine: MaskingEngine? = null
    @JvmField var privacySettings: DefaultEnvironmentProvider? = null
    @JvmField var maskingPipeline: MaskingPipeline? = null
    @JvmField var occlusionController: OcclusionController? = null
    @JvmField var maskCache: MaskCache? = null
    @JvmField var keyboardTracker: KeyboardTracker? = null
    @JvmField var eventLog: ScreenResolver? = null
    @Volatile @JvmField var sessionUploader: RecordingController? = null
    @JvmField var activityWatcher: ActivityWatcher? = null
    @JvmField var networkInterceptor: NetworkInterceptor? = null
    @JvmField var gestureTracker: GestureRegistrar? = null
    @JvmField var cancelGateway: ConfigLoader? = null
    @JvmField var scrollTracker: ScrollTracker? = null
    @Volatile @JvmField var activityInstrumentor: ActivityInstrumentor? = null
    /** The start's event buffer, created by the first start gateway and reused by later ones. */
    @JvmField var lifecycleInfo: EventBuffer? = null
    /** Built on first use by the screen-action callers (a DefaultInternalApiFacade). */
    @JvmField var internalApiFacade: Any? = null
    /** The fragment lifecycle callbacks shared by every activity, built on first use. */
    @JvmField var fragmentDataBuilder2: FragmentScreenCallbacks? = null
    /** The debug-log uploader, built on the first SDK log upload and reused. */
    @JvmField var sdkLogUploadUseCase: S3FileUploader? = null
    /** The occlusion rule cache, built once from the verified settings. */
    @JvmField var ruleCache: RuleCache? = null
    /** The verify endpoints, built on the first checksum computation and kept. */
    @JvmField var verifyEndpoints: VerifyEndpoints? = null
    @JvmField var activityViewCollector: ActivityViewCollector? = null
    @JvmField var uxTracker: UxTracker? = null
    /** Where a cross-platform wrapper registers its view inspector (screen tagging reads it). */
    @JvmField val ceStore: ViewInspectorStore = ViewInspectorStore()
    /** The per-session debug log (Java reads it as getHttpClient()). */
    val httpClient: LogFileManager by lazy {
        // Runs once, on the first read of httpClient, and the LogFileManager is kept for later
        // reads; the same DebugLogSupport goes to both the uploader and the manager.
        LogFileManager(
            LoggerConfig(DynamicLogLevelConfig(), SettingsLogLevelProvider),
            S3FileUploader(DebugLogSupport, SessionDependencies()),
            DebugLogSupport
        )
    }

    /**
     * The process-wide lifecycle manager; created here on first use when no session start has
     * created it yet.
     */
    fun getLifecycleManager(): LifecycleManager =
        LifecycleManager.instance ?: LifecycleManager.initialize(
            checkNotNull(BackendSessionStore.getContext()) {
                "Application context unavailable while creating the lifecycle manager"
            }
        )

    fun getConfigHolder(): UXConfigHolder {
        if (configHolder == null) {
            configHolder = UXConfigHolder()
        }
        return configHolder!!
    }

    /**
     * The unlocked read returns a stored listener quickly. The second read under
     * foregroundListenerLock keeps two callers that both saw null from each building one.
     */
    fun getForegroundListener(): SessionLifecycleCoordinator =
        foregroundListener ?: foregroundListenerLock.withLock {
            // The recording pipeline is read through a lambda when the coordinator asks for it,
            // because getLifecycleHandler calls this getter while building its handler. Fetching
            // it here would re-enter getLifecycleHandler with the handler still null, and the
            // reentrant lock would not stop that loop. The second lambda forwards the request's
            // resolved trigger and the intentional flag to deferredSessionStart.
            foregroundListener ?: SessionLifecycleCoordinator(
                getSessionStore(),
                getRecordingManager(),
                { getLifecycleHandler().recordingPipeline },
                { request, isIntentional -> deferredSessionStart(request.resolveTrigger(), isIntentional) }
            ).also { foregroundListener = it }
        }

    /**
     * Also publishes the manager to the static LifecycleManager.INSTANCE.
     */
    fun getRecordingManager(): LifecycleManager {
        if (recordingManager == null) {
            val manager = getLifecycleManager()
            recordingManager = manager
            LifecycleManager.INSTANCE = manager
        }
        // Checked apart from the manager, so a call that finds the manager already set still
        // creates the watcher if it is missing.
        if (recordingWatcher == null) {
            val manager = recordingManager
            if (manager != null) {
                val watcher = LifecycleGuard(manager, scope)
                // Starts the watcher's background job only once.
                watcher.lock.withLock {
                    if (watcher.callback == null) {
                        // The job collects manager.publicSnapshot in the container's scope and
                        // passes each value to a StateUpdateHandler for this watcher. It ends when
                        // the flow completes or fails, or when the scope is cancelled.
                        watcher.callback = scope.launch { manager.publicSnapshot.collect(StateUpdateHandler(watcher)) }
                    }
                }
                recordingWatcher = watcher
            }
        }
        // Cannot be null here: the first block assigns it whenever it was null, and
        // getLifecycleManager returns a manager or throws.
        return recordingManager!!
    }

    fun getSessionStore(): SessionPropertyStore {
        if (sessionStore == null) {
            sessionStore = SessionPropertyStore()
        }
        return sessionStore!!
    }

    /**
     * Holds frameRecorderLock while getFrameStore takes frameStoreLock, so these two locks nest in
     * that order.
     */
    fun getFrameRecorder(): RecordingResetter =
        frameRecorder ?: frameRecorderLock.withLock {
            frameRecorder ?: run {
                val store = getFrameStore()
                val settings = getSessionSettings()
                // The !! cannot throw, because getEventLog returns either the cached resolver or a
                // newly stored one.
                val log = getEventLog()!!
                val runner = taskRunner.value
                RecordingResetter(store, settings, log, ClearRecordedGesturesAction(runner)).also { frameRecorder = it }
            }
        }

    /**
     * Declared nullable, but it returns the cached tracker or stores a new one, so it yields a
     * tracker and the !! in getScreenshotPipeline holds.
     */
    fun getNetworkStateTracker(): SettingsState? {
        networkStateTracker?.let { return it }
        return SettingsState().also { networkStateTracker = it }
    }

    /**
     * While captureSchedulerLock is held, building the scheduler may build the screen capturer,
     * which takes the uploader, frame recorder and frame store locks; those nest inside this one.
     * Both callbacks receive this container.
     */
    fun getCaptureScheduler(): CaptureScheduler =
        captureScheduler ?: captureSchedulerLock.withLock {
            captureScheduler ?: CaptureScheduler(
                getScreenCapturer(),
                getFrameStore(),
                CaptureStartCallback(this),
                CaptureStopCallback(this)
            ).also { captureScheduler = it }
        }

    fun getFrameStore(): FactStore =
        frameStore ?: frameStoreLock.withLock {
            frameStore ?: FactStore().also { frameStore = it }
        }

    /**
     * Built without a lock from the encode state, event log, screenshot module state, a new
     * SdkEventLogger, the rage detector and the shared task runner.
     */
    fun getGestureTracker(): GestureRegistrar {
        if (gestureTracker == null) {
            // Creates a detector with RageConfig.DEFAULT only when none exists. A detector made
            // earlier by createRageClickDetector with another config is kept.
            if (rageClickDetector == null) {
                createRageClickDetector(RageConfig.DEFAULT)
            }
            val settings = getSessionSettings()
            val log = getEventLog()!!
            val capturer = screenshotModule.screenshotStateHolder
            val occlusionRepository = screenshotModule.occlusionRulesRepository
            val executor = SdkEventLogger()
            val detector = rageClickDetector!!
            val runner = taskRunner.value
            gestureTracker = GestureRegistrar(settings, log, occlusionRepository, capturer, executor, detector, runner)
        }
        return gestureTracker!!
    }

    fun getScreenshotPipeline(): TimelineDependencies {
        if (screenshotPipeline == null) {
            val store = getFrameStore()
            val settings = getSessionSettings()
            // The delayer is built only once, together with the FloatHolder it shares with the
            // pipeline.
            if (timedDelayer == null) {
                val delayerSettings = getSessionSettings()
                val networkState = getNetworkStateTracker()!!
                val log = getEventLog()!!
                // Built here so the delayer and the pipeline below receive the same FloatHolder.
                if (windowTracker == null) {
                    windowTracker = FloatHolder()
                }
                val tracker = windowTracker!!
                timedDelayer = EventPayloadBuilder(delayerSettings, networkState, log, tracker)
            }
            val delayer = timedDelayer!!
            // windowTracker can still be null here only when timedDelayer already existed, because
            // the block above otherwise fills it first.
            if (windowTracker == null) {
                windowTracker = FloatHolder()
            }
            val tracker = windowTracker!!
            // TimelineProjector is stored as a value, not constructed, so the lock only decides
            // which caller writes the field first.
            val buffer = gestureBuffer ?: gestureBufferLock.withLock {
                gestureBuffer ?: TimelineProjector.also { gestureBuffer = it }
            }
            val recorder = getFrameRecorder()
            val handlerSettings = getSessionSettings()
            val handlerLog = getEventLog()!!
            val eventHandler = ScreenEventEncoder(handlerSettings, handlerLog)
            screenshotPipeline = TimelineDependencies(store, settings, delayer, tracker, buffer, recorder, eventHandler)
        }
        return screenshotPipeline!!
    }

    /**
     * On first need, builds the SessionCoordinator kept in sessionStarter from the pipeline,
     * session store and cancel registry. It then passes that coordinator, the clock, the activity
     * watcher and the encode state to the i2_2 constructor.
     */
    fun getSessionCoordinator(): i2_2 {
        if (sessionCoordinator == null) {
            val store = getSessionStore()
            BackendSessionStore.getContext()
            if (sessionStarter == null) {
                val starterPipeline = getPipeline()
                val starterStore = getSessionStore()
                val registry = getCancelRegistry()
                sessionStarter = SessionCoordinator(starterPipeline, starterStore, registry)
            }
            val starter = sessionStarter!!
            val clock = getTimeSource()
            // The gesture tracker is built before the activity watcher. getPipeline repeats the
            // same two steps, and whichever runs first creates the watcher.
            if (activityWatcher == null) {
                getGestureTracker()
                activityWatcher = ActivityWatcher()
            }
            val watcher = activityWatcher!!
            val settings = getSessionSettings()
            sessionCoordinator = i2_2(store, starter, clock, watcher, settings)
        }
        return sessionCoordinator!!
    }

    /**
     * A first call can build much of the container. The SessionInitializer needs getPipeline,
     * which builds the screenshot pipeline, gesture tracker and frame recorder, and
     * getForegroundListener builds the foreground coordinator.
     */
    fun getLifecycleHandler(): SessionStarter {
        if (lifecycleHandler == null) {
            val store = getSessionStore()
            val context = BackendSessionStore.getContext()
            val config = getConfigHolder()
            val stateManager = getSessionStateManager()
            val repository = getSessionRepository()
            val log = getEventLog()!!
            val privacy = getPrivacySettings()!!
            if (recordingCoordinator == null) {
                val coordinatorStateManager = getSessionStateManager()
                val coordinatorPipeline = getPipeline()
                val coordinatorManager = getRecordingManager()
                recordingCoordinator = SessionInitializer(coordinatorStateManager, coordinatorPipeline, coordinatorManager)
            }
            val coordinator = recordingCoordinator!!
            val manager = getRecordingManager()
            val applicationProvider = ServiceAccessor(this)
            val listener = getForegroundListener()
            // ProcessVisibilityTracker is a process-wide instance built once under its own LOCK.
            // Each time this getter builds a handler, it points that instance's application
            // provider and listener at this container's objects.
            val monitor = ProcessVisibilityTracker.instance ?: synchronized(ProcessVisibilityTracker.LOCK) {
                ProcessVisibilityTracker.instance
                    ?: ProcessVisibilityTracker(applicationProvider).also { ProcessVisibilityTracker.instance = it }
            }
            monitor.applicationProvider.set(applicationProvider)
            monitor.setListener(listener)
            val callback = DeferredSessionStartAction(this)
            lifecycleHandler = SessionStarter(
                store, context, config, stateManager, repository, log, privacy, coordinator, manager, monitor, callback
            )
        }
        return lifecycleHandler!!
    }

    fun getTimeSource(): TimeSource {
        if (timeSource == null) {
            timeSource = DefaultTimeSource()
        }
        return timeSource!!
    }

    /** The session clock of the lifecycle manager, which starts and pauses it with the session. */
    fun sessionClock(): SessionClock = getLifecycleManager().timeSource ?: SessionClock()

    fun viewScanner(): ActivityViewCollector =
        activityViewCollector ?: ActivityViewCollector().also { activityViewCollector = it }

    fun getCeStore(): ViewInspectorStore = ceStore

    /** The window scan before a screenshot; its roots land in viewScanner()'s cache. */
    fun getUxTracker(): UxTracker =
        uxTracker ?: UxTracker(WindowRootsCollector(screenshotModule.screenshotStateHolder), viewScanner())
            .also { uxTracker = it }

    fun getAppInfoSource(): AppInfoSource {
        if (appInfoSource == null) {
            appInfoSource = DefaultAppInfoSource()
        }
        return appInfoSource!!
    }

    fun getSessionRepository(): FragmentTracker {
        if (sessionRepository == null) {
            sessionRepository = FragmentTracker()
        }
        return sessionRepository!!
    }

    /**
     * Turns the millisecond window into seconds as a float, so a timePeriodMillis of 1500 gives a
     * time of 1.5. It then builds a RageTapTracker from the click count, that time and the
     * imprecision percent.
     */
    fun createRageClickDetector(config: RageConfig) {
        val time = config.timePeriodMillis / 1000.0f
        val tag = Verbose.LogTag.DEFAULT
        // Logging happens only when verbose and debug output are both on. An exception from
        // logging is printed and swallowed, so the detector is still built.
        if (Verbose.Companion.verboseEnabled && Verbose.Companion.debugEnabled) {
            try {
                Verbose.Companion.logInternal(
                    "createRageClickDetector: minTapCount=${config.clicks}, time=$time, distance=${config.imprecisionPercent}",
                    Verbose.LogLevel.DEBUG, tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val detector = RageTapTracker(config.clicks, time, config.imprecisionPercent)
        rageClickDetector = detector
        // An existing gesture tracker is handed the new detector directly; if none exists yet,
        // getGestureTracker reads the field when it builds one.
        val tracker = gestureTracker
        if (tracker != null) {
            tracker.rageClickDetector = detector
        }
    }

    fun getSessionStateManager(): ActivityLifecycleHandler =
        sessionStateManager ?: sessionStateLock.withLock {
            sessionStateManager ?: ActivityLifecycleHandler(getSessionStore(), getSessionRepository())
                .also { sessionStateManager = it }
        }

    fun getSecondaryId(): String? = secondaryId

    /**
     * Built without a lock. One MaskStateHolder is shared by the updater and the pipeline, and one
     * MaskRenderer is shared by the pipeline and, through RendererAdapter, the composer.
     */
    fun getMaskingPipeline(): MaskingPipeline {
        var result = maskingPipeline
        if (result == null) {
            val engine = getMaskingEngine()
            val stateHolder = MaskStateHolder()
            val updater = MaskUpdater(stateHolder)
            val renderer = MaskRenderer(engine)
            result = MaskingPipeline(
                stateHolder,
                updater,
                MaskComposer(ViewHierarchyWalker(), RendererAdapter(renderer), ViewBoundsCalculator()),
                renderer,
                MaskCleaner()
            )
            maskingPipeline = result
        }
        return result
    }

    fun getMaskingEngine(): MaskingEngine {
        val calculator = ViewBoundsCalculator()
        val walker = ViewHierarchyWalker()
        val detector = MaskDetector(walker, calculator)
        var engine = maskingEngine
        // The mask cache is created, if missing, only while the engine is being built, and both
        // read the same lazily built MaskConfig; later calls return the stored engine.
        if (engine == null) {
            var cache = maskCache
            if (cache == null) {
                cache = MaskCache(maskConfig.value, MaskRuleSet())
                maskCache = cache
            }
            val config = maskConfig.value
            engine = MaskingEngine(detector, cache, config)
            maskingEngine = engine
        }
        return engine
    }

    fun getPrivacySettings(): DefaultEnvironmentProvider? {
        if (privacySettings == null) {
            privacySettings = DefaultEnvironmentProvider()
        }
        return privacySettings
    }

    fun getCaptureController(): FragmentScreenSource =
        captureController ?: captureControllerLock.withLock {
            // The first two arguments are the same ScreenResolver, since getEventLog returns the
            // stored instance once one exists.
            captureController ?: FragmentScreenSource(getEventLog(), getEventLog(), getScreenCapturer())
                .also { captureController = it }
        }

    fun getSessionUploader(): RecordingController {
        sessionUploader?.let { return it }
        // The frame store is fetched before uploaderLock is taken, so this getter does not take
        // frameStoreLock while holding uploaderLock.
        val store = getFrameStore()
        return uploaderLock.withLock {
            sessionUploader ?: run {
                val log = getEventLog()!!
                val sessionStoreValue = getSessionStore()
                val manager = getRecordingManager()
                RecordingController(log, sessionStoreValue, manager, store).also { sessionUploader = it }
            }
        }
    }

    fun getMemoryInfoProvider(): MemoryInfoReader {
        var provider = memoryInfoProvider
        if (provider == null) {
            // Throws IllegalStateException without caching anything when BackendSessionStore has
            // no context, so a later call tries again.
            val context = checkNotNull(BackendSessionStore.getContext()) {
                "Application context unavailable while creating the memory info provider"
            }
            provider = MemoryInfoReader(context)
            memoryInfoProvider = provider
        }
        return provider
    }

    fun getScrollTracker(): ScrollTracker {
        if (scrollTracker == null) {
            scrollTracker = ScrollTracker()
        }
        return scrollTracker!!
    }

    fun getSessionSettings(): EncodeState {
        if (sessionSettings == null) {
            sessionSettings = EncodeState()
        }
        return sessionSettings!!
    }

    /**
     * Built without a lock. The resolver is kept in its own field, and both the resolver and the
     * controller read the screenshot module's occlusion rules repository.
     */
    fun getOcclusionController(): OcclusionController {
        occlusionController?.let { return it }
        var resolver = occlusionResolver
        if (resolver == null) {
            resolver = OcclusionResolver(screenshotModule.occlusionRulesRepository)
            occlusionResolver = resolver
        }
        return OcclusionController(resolver, screenshotModule.occlusionRulesRepository).also { occlusionController = it }
    }

    /**
     * Declared nullable, yet it returns either the cached resolver or a newly stored one, which is
     * why callers' !! holds.
     */
    fun getEventLog(): ScreenResolver? {
        eventLog?.let { return it }
        return ScreenResolver()
            .also { eventLog = it }
    }

    /**
     * Built without a lock. The session supplier, screen-name resolver and flag supplier are given
     * this container rather than values taken now.
     */
    fun getScreenCapturer(): ScreenTaggingCoordinator {
        if (screenCapturer == null) {
            val tracker = getGestureTracker()
            val store = getSessionStore()
            val executor = SdkEventLogger()
            // Reads the uploader's pipelineHolder once, building the uploader first if it is
            // missing.
            val queue = SessionTimelineHolder(getSessionUploader().pipelineHolder)
            val sessionSupplier = CaptureSessionSupplier(this)
            val recorder = getFrameRecorder()
            val frameSink = ClearAllFunction(recorder)
            val log = getEventLog()
            val stateSupplier = ScreenNameResolver(this)
            val configSupplier = FlagSupplier(this)
            screenCapturer = ScreenTaggingCoordinator(
                tracker, store, executor, queue, sessionSupplier, frameSink, log, stateSupplier, configSupplier
            )
        }
        return screenCapturer!!
    }

    fun getPipeline(): Backstop {
        if (pipeline == null) {
            val privacy = getPrivacySettings()
            val tracker = fragmentTracker
            val screenshots = getScreenshotPipeline()
            // The bridge gets the container's own fragmentTracker field, a different
            // FragmentTracker from the one getSessionRepository builds.
            val bridge = ScreenEventBridge(privacy, tracker, screenshots)
            val settings = getSessionSettings()
            val clock = getTimeSource()
            getEventLog()
            if (activityWatcher == null) {
                getGestureTracker()
                activityWatcher = ActivityWatcher()
            }
            val runner = taskRunner.value
            pipeline = Backstop(bridge, settings, clock, runner)
        }
        return pipeline!!
    }

    fun getCancelGateway(): ConfigLoader {
        if (cancelGateway == null) {
            val context = checkNotNull(BackendSessionStore.getContext()) {
                "Application context unavailable while creating the session cancel gateway"
            }
            // One SharedPrefsWriter is shared by the preference holder and the session canceller.
            // A missing context throws IllegalStateException before anything is stored.
            val scheduler = SharedPrefsWriter(context)
            cancelGateway = ConfigLoader(
                context,
                getSessionStore(),
                PreferenceHolder(scheduler),
                SessionCanceller(context, scheduler),
                UploadManager.getInstance(),
                getCancelRegistry(),
                ConfigSnapshotProvider(this),
                SnapshotLoader(this),
                SessionCancelReporter(SdkEventLogger()),
                getRecordingManager()
            )
        }
        return cancelGateway!!
    }

    fun getCancelRegistry(): CancelRegistry {
        if (cancelRegistry == null) {
            val context = checkNotNull(BackendSessionStore.getContext()) {
                "Application context unavailable while creating the session cancel registry"
            }
            // Throws IllegalStateException via checkNotNull when no context exists, leaving the
            // field null for a later retry.
            cancelRegistry = CancelRegistry(context)
        }
        return cancelRegistry!!
    }

    /** The eight feature settings of the container; the first four are the verified-settings flags. */
    class FeatureFlags(
        @JvmField var awaitingSettings: Boolean,
        @JvmField var stopped: Boolean,
        @JvmField var running: Boolean,
        @JvmField var shouldRetry: Boolean,
        @JvmField val first: Int,
        @JvmField val second: Int,
        @JvmField val third: Int,
        @JvmField val mask: Int,
    )

    companion object {

        @Volatile
        @JvmField
        var instance: ServiceContainer? = null

        @JvmField
        val lock = ReentrantLock()

        @JvmStatic
        fun getInstance(): ServiceContainer {
            // Built once under lock with the process-wide screenshot and screen-action modules.
            return instance ?: lock.withLock {
                instance ?: ServiceContainer(ScreenshotModule.getInstance(), ScreenActionModule.getOrCreateInstance())
                    .also { instance = it }
            }
        }

        /**
         * Returns the context only when it is an Application. A null context, any other context
         * type or an exception while resolving all give null.
         */
        @JvmStatic
        fun getApplication(container: ServiceContainer): Application? {
            try {
                val resolvedContext = BackendSessionStore.getContext()

                // applicationContext may be null for some contexts, so the resolved context itself
                // is tried instead.
                val context = resolvedContext?.applicationContext ?: resolvedContext
                if (context is Application) return context
            } catch (e: Exception) {
                // Resolution failures are logged only when verbose and debug output are both on,
                // and a logging failure is printed rather than thrown.
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.Companion.verboseEnabled && Verbose.Companion.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "Unable to resolve Application context: ${e.message}",
                            Verbose.LogLevel.ERROR, tag
                        )
                    } catch (logError: Exception) {
                        logError.printStackTrace()
                    }
                }
            }
            return null
        }
    }
}
