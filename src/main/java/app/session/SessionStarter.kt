/*
 * Coordinates starting a recording session. startWithConfiguration applies a UXConfig to the
 * shared config holder, installs the crash handler, resets the session flags and files a
 * ManualTagRequest through requestSessionStart. A start then reaches startThroughGateway, which
 * checks the app key and pending opt-out status, asks the LoadRunner gateway to begin, and passes
 * the precondition result to handleStartResult. A success launches sessionStartCoroutine on the
 * shared scope, and awaitActivityPhase runs the context phase, then the activity phase, and checks
 * that the lifecycle reached the expected running session. Failures go to
 * lifecycleManager.failSession and to the internal verification listeners held by the session
 * repository.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.util.Log
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import occlusion2.OcclusionConverter
import occlusion2.RuleSource
import app.screenshot.ScreenshotModule
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds the collaborators every start path uses; activityStartTasks, fragmentUtils and
 * screenTagManager are plain constructor parameters and are not kept as properties.
 */
internal class SessionStarter(
    val sessionRepository: SessionPropertyStore,
    val context: Context?,
    val uxConfigRepository: ConfigProvider,
    activityStartTasks: ActivityLifecycleHandler,
    fragmentUtils: FragmentTracker,
    screenTagManager: ScreenResolver,
    val environmentProvider: DefaultEnvironmentProvider,
    private val sessionInitializer: SessionInitializer,
    val lifecycleManager: LifecycleManager,
    val appVisibilitySource: ProcessVisibilityTracker,
    val enqueueStartRequest: (Trigger, Boolean) -> Unit
) {

    /**
     * Because this is null, sessionGateway is always built by LazyEngineProvider.
     */
    val fallbackGateway: StateMarker? = null
    val gatewayState: SessionStopper? = null
    /**
     * The cancel gateway is looked up from ServiceContainer on every call rather than cached, so
     * reportStartFailure always gets the container's current instance.
     */
    private val cancelGatewayProvider: () -> ConfigLoader = { ServiceContainer.getInstance().getCancelGateway() }

    val startEnabled = true
    // When set, start requests are handed to enqueueStartRequest instead of the shared scope
    private val directDispatch = true
    val logTag = "UXCamStarterImplV2"
    val startMutex = Mutex()
    /**
     * Built on first access. Every use in this class casts it to LoadRunner, so the provider has
     * to yield a LoadRunner or those calls throw ClassCastException.
     */
    val sessionGateway: StateMarker by lazy {
        fallbackGateway ?: LazyEngineProvider(this).invoke()
    }
    
    val recordingPipeline: SessionStopper by lazy { SessionStopGateFactory(this).invoke() }
    
    /**
     * Launched work is a child of this scope's own job, not of the caller's coroutine, so it keeps
     * running after the caller returns or is cancelled.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    private val lock = ReentrantLock()

    /**
     * Runs the context phase on Dispatchers.Default, then the activity phase in the caller's
     * context. It reports Success only when the lifecycle is a RunningState named for this
     * sessionContext.
     */
    suspend fun awaitActivityPhase(
        activity: Activity?,
        sessionContext: SessionContext
    ): InitializationResult {
        val contextResult = withContext(Dispatchers.Default) { initializeSession(sessionContext) }
        // A failed context phase returns at once, and the activity phase never runs.
        if (contextResult is InitializationResult.Failed) {
            return contextResult
        }
        val result = runActivityStartTasks(sessionContext, activity)
        if (result == InitializationResult.Success) {
            // The state's name is compared with the local session id. For example, if the state
            // names a newer session, another start has taken over, and this one returns Superseded
            // without marking the repository active.
            val actualSessionId = lifecycleManager.state.value.name
            if (lifecycleManager.state.value is RunningState && actualSessionId == sessionContext.localSessionId) {
                // The repository is marked active before the session settings are applied, and
                // only for the matching running session.
                sessionRepository.active = true
                (sessionGateway as LoadRunner).applySessionSettings(sessionContext)
                return InitializationResult.Success
            }
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Session did not reach running state after activity phase. expected=" +
                            "${sessionContext.localSessionId} actual=$actualSessionId state=${lifecycleManager.state.value}",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Successful phases that did not end in the expected running state give Superseded,
            // which is distinct from Failed.
            return InitializationResult.Superseded
        }
        // Any non-Success result from the activity phase, such as Failed, passes through
        // unchanged.
        return result
    }

    /**
     * Waits while the gateway session is running or verifying, up to [timeoutMs].
     */
    suspend fun waitWhileRunning(timeoutMs: Long) {
        // Polls every 100 ms against wall-clock time. With timeoutMs = 350 the state is checked at
        // about 0, 100, 200 and 300 ms, and the loop exits at the check near 400 ms even if the
        // session is still running. A timeout of zero or less returns at once.
        val start = System.currentTimeMillis()
        try {
            while (System.currentTimeMillis() - start < timeoutMs &&
                ((sessionGateway as LoadRunner).lifecycleManager.state.value is RunningState ||
                    (sessionGateway as LoadRunner).lifecycleManager.state.value is VerifyingSession)
            ) {
                delay(100)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Waiting ends on any failure
        }
    }

    /**
     * Discards the pre-session inputs, then asks the cancel gateway to cancel the session as a
     * technical fault carrying the start failure's error.
     */
    suspend fun reportStartFailure(
        sessionContext: SessionContext,
        failure: InitializationResult.Failed
    ) {
        // An error while discarding is only logged, so the cancel step below still runs.
        runCatching {
            sessionInitializer.discardPreSession()
        }.exceptionOrNull()?.let { discardError ->
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to discard pre-session inputs for ${sessionContext.localSessionId}: ${discardError.message}",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        try {
            val result = cancelGatewayProvider().cancelSession(
                VerificationError2.TechFault(failure.error),
                CancelReason.TECH_FAULT,
                sessionContext.localSessionId
            )
            // A returned ErrorFailure and a thrown exception both end in cancelVerifiedSession,
            // which fails the lifecycle and marks the gateway start as failed.
            if (result is ErrorFailure) {
                cancelVerifiedSession(sessionContext, failure, result.error)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            cancelVerifiedSession(sessionContext, failure, e.message)
        }
    }

    /**
     * Returns the initializer's activity-phase result. On the second branch the phase still runs,
     * but Success is reported whatever it returned.
     */
    suspend fun runActivityStartTasks(sessionContext: SessionContext, activity: Activity?): InitializationResult {
        val initializer = sessionInitializer as? SessionInitializer
        if (initializer != null) {
            return initializer.runActivityPhase(sessionContext, activity)
        }
        sessionInitializer.runActivityPhase(sessionContext, activity)
        return InitializationResult.Success
    }

    /**
     * Returns the initializer's context-phase result. On the second branch the phase still runs,
     * but Success is reported whatever it returned.
     */
    suspend fun initializeSession(sessionContext: SessionContext): InitializationResult {
        val initializer = sessionInitializer as? SessionInitializer
        if (initializer != null) {
            return initializer.runContextPhase(sessionContext)
        }
        sessionInitializer.runContextPhase(sessionContext)
        return InitializationResult.Success
    }

    /**
     * The log line carries the cancel error message. failSession, however, gets the original start
     * failure's error, so the lifecycle records why the start failed rather than why cancelling
     * failed.
     */
    suspend fun cancelVerifiedSession(
        sessionContext: SessionContext,
        failure: InitializationResult.Failed,
        message: String?
    ) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Failed to cancel verified session ${sessionContext.localSessionId}: $message",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        lifecycleManager.failSession(VerifyFailureCode.INTERNAL_ERROR, failure.error)
        (sessionGateway as LoadRunner).markStartFailed(sessionContext)
    }

    /**
     * Fail the start with an exception.
     */
    suspend fun failStart(e: Exception) {
        lifecycleManager.failSession(VerifyFailureCode.INTERNAL_ERROR, e.message)
        // The message may be null; notifyVerificationFailure then passes "Unknown error" to the
        // listeners.
        notifyVerificationFailure(e.message)
    }

    /**
     * Starts a session through the gateway and tells the caller whether to retry later.
     */
    suspend fun startThroughGateway(trigger: Trigger, checkAppKey: Boolean): StartResultStatus {
        try {
            if (checkAppKey) {
                val appKey = uxConfigRepository.config.appKey
                // A null, empty or whitespace-only key counts as missing.
                val hasAppKey = if (appKey != null && !appKey.isBlank()) {
                    true
                } else {
                    Log.e(
                        Verbose.LogTag.SESSION.tag,
                        "UXCam app key is missing or blank; session was not started. Pass a valid app key to UXCam.startWithConfiguration()."
                    )
                    false
                }
                if (!hasAppKey) {
                    // A missing key fails the lifecycle with PRECONDITION_FAILED but returns
                    // CONSUMED, so this request is not retried.
                    lifecycleManager.failSession(VerifyFailureCode.PRECONDITION_FAILED, "Start preconditions failed")
                    return StartResultStatus.CONSUMED
                }
            }
            // Any pending opt-in or opt-out choice is written to preferences before the gateway
            // checks its preconditions.
            initOptOutStatus()
            val result = (sessionGateway as LoadRunner).beginSession(trigger)
            handleStartResult(result)
            // Only a skip because the app is in the background asks for a retry. Every other
            // result, including failures, returns CONSUMED.
            return if (result is PreconditionSkipped && result.reason == SkipReason.APP_IN_BACKGROUND) {
                StartResultStatus.RETRY_WHEN_READY
            } else {
                StartResultStatus.CONSUMED
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a start failure.
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to start session through gateway: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            // Any other exception fails the lifecycle with INTERNAL_ERROR and notifies the
            // listeners before returning CONSUMED.
            failStart(e)
            return StartResultStatus.CONSUMED
        }
    }

    /**
     * Handle the preconditions result.
     */
    suspend fun handleStartResult(result: PreconditionResult) {
        when (result) {
            is SessionSuccess -> {
                val sessionContext = result.sessionContext
                val activity = (result.trigger as? ManualTagRequest)?.activity
                // The verified start (context and activity phases) runs on the shared scope, so this
                // call returns without waiting for it. The activity is set only for a
                // ManualTagRequest and is null otherwise.
                scope.launch {
                    sessionStartCoroutine(activity, sessionContext, this@SessionStarter)
                }
            }
            is ReasonedFailure -> {
                // A reasoned failure only notifies the listeners; failSession is not called from
                // this branch.
                notifyVerificationFailure(result.message)
            }
            is PreconditionSkipped -> {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "Session start skipped: ${result.reason}",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A background skip runs only the context phase, without the activity phase or the
                // running-state check. When the skip carries no sessionContext, nothing is
                // launched.
                if (result.reason == SkipReason.APP_IN_BACKGROUND) {
                    result.sessionContext?.let { sessionContext ->
                        scope.launch {
                            initializeSession(sessionContext)
                        }
                    }
                }
            }
            is AlreadyInProgressEvent -> {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "Session start already in progress",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Request a session start.
     */
    fun requestSessionStart(trigger: Trigger, useEnviromentConfig: Boolean) {
        // LifecycleManager is initialized only when a context is present, and visibility tracking
        // is registered before either dispatch path.
        context?.let { LifecycleManager.initialize(it) }
        appVisibilitySource.ensureRegistered()

        if (directDispatch) {
            enqueueStartRequest(trigger, useEnviromentConfig)
            return
        }

        // The StartResultStatus returned here is not used on this path.
        scope.launch {
            startThroughGateway(trigger, useEnviromentConfig)
        }
    }

    /**
     * Updates the stored config and pushes logging, feature-flag, screen-capture and occlusion
     * settings to their shared objects. The log lines read the config back from the provider,
     * while the capture and occlusion settings read the incoming config directly.
     */
    fun applyConfiguration(config: UXConfig) {
        // The provider has to be a UXConfigHolder; any other type throws ClassCastException, which
        // startWithConfiguration catches.
        val repository = uxConfigRepository as UXConfigHolder
        // With no stored config yet, a default-built one is stored first so the incoming config
        // has a target to be applied to.
        if (repository.uxConfig == null) {
            repository.uxConfig = UXConfig.Builder("").build()
        }
        
        val storedConfig = repository.uxConfig!!
        // The incoming config is applied to the stored instance rather than replacing it.
        storedConfig.apply(config)

        // Verbose is configured before the log lines below, so they follow the new verbose flags.
        Verbose.configure(config.isVerboseLogEnabled, config.isVerboseDebugModeEnabled)

        if (config.isExperimentalForceQuitVideoRecoveryEnabled) {
            FeatureFlags.overrides["crash_safe_video"] = true
            applyConfigurationLogLine(true, "Experimental force quit video recovery enabled")
        }

        // Read back from the provider after the update, so the log lines reflect the stored
        // settings.
        val currentConfig = uxConfigRepository.config

        applyConfigurationLogLine(
            currentConfig.isAutomaticScreenNameTaggingEnabled,
            "AutomaticScreenNameTagging has been enabled."
        )

        if (currentConfig.multiSessionRecordStatus == UXConfig.MultiSessionRecordStatus.ENABLED) {
            applyConfigurationLogLine(true, "MultiSessionRecord has been enabled.")
        }

        applyConfigurationLogLine(currentConfig.isCrashHandlingEnabled, "CrashHandling has been enabled.")

        applyConfigurationLogLine(
            currentConfig.honorFlagSecure(),
            "HonorFlagSecure has been enabled."
        )

        applyConfigurationLogLine(
            currentConfig.isImprovedScreenCaptureEnabled,
            "ImprovedScreenCapture has been enabled."
        )

        // A null or empty occlusion list logs nothing.
        currentConfig.occlusions?.takeIf { it.isNotEmpty() }?.let {
            applyConfigurationLogLine(true, "Occlusion has been enabled.")
        }

        if (currentConfig.environment != null) {
            applyConfigurationLogLine(true, "Environment: ${currentConfig.environment}")
        }

        val manager = ScreenshotModule.getInstance()
        
        manager.screenCaptureSettings().setImprovedScreenCaptureEnabled(config.isImprovedScreenCaptureEnabled)
        
        // Each occlusion goes into the screenshot module's rule repository and is reported as
        // rules from the CONFIG source.
        config.occlusions.forEach { occlusion ->
            manager.occlusionRulesRepository.add(occlusion)
            OcclusionReporter.reportApplied(
                OcclusionConverter.toRules(
                    occlusion,
                    RuleSource.CONFIG
                )
            )
            
            // Handle specific types
            if (occlusion.javaClass.name == "com.uxcam.screenshot.model.UXCamAITextOcclusion") {
                // The occlusion type is matched by its fully qualified class name, not by a type
                // check, and the override is set again for each matching occlusion.
                app.capture.FeatureFlags.setOverride("ai_text_occlusion", true)
                
                // Initialize Text Occlusion Engine
                if (!textEngineInitialized) {
                    try {
                        // If aiTextEngine is null, the call is skipped but the flag is still set.
                        // If initialize throws, the flag stays false, so a later configuration
                        // tries again.
                        ScreenshotModule.getInstance().aiTextEngine?.initialize(context)
                        textEngineInitialized = true
                    } catch (e: Exception) {
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "Failed to initialize Text Occlusion Engine: ${e.message}: ${e.message}",
                                    Verbose.LogLevel.ERROR,
                                    Verbose.LogTag.DEFAULT
                                )
                            } catch (logError: Exception) {
                                logError.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
        
        // Set on every call, so a later configuration can turn it off, while the force-quit flag
        // above is only ever turned on here.
        app.capture.FeatureFlags.setOverride("marker_based_occlusion", config.isFrameSyncOcclusionEnabled)
        
        manager.screenCaptureSettings().setHonorFlagSecure(config.honorFlagSecure())
    }

    /**
     * Returns early once the repository's initialized flag is set. Any exception from the steps
     * below is logged and swallowed, so no start is requested after a failure.
     */
    fun startWithConfiguration(config: UXConfig, activity: Activity?) {
        try {
            if (sessionRepository.initialized.get()) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "SDK already active, ignoring startWithConfiguration call",
                            Verbose.LogLevel.DEBUG,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return
            }

            applyConfiguration(config)
            // Crashes go to the SDK's handler, which hands them on to the app's handler.
            Thread.getDefaultUncaughtExceptionHandler().let { if (it !is CrashHandler) Thread.setDefaultUncaughtExceptionHandler(CrashHandler(it)) }

            sessionRepository.initialized.set(false)
            sessionRepository.active = false
            sessionRepository.pending = null

            // The activity travels inside the ManualTagRequest; handleStartResult takes it back
            // out for the activity phase.
            requestSessionStart(ManualTagRequest(config, null, activity), true)
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to start with configuration: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }

    /**
     * Listeners are called in turn. One that throws is logged, and the remaining listeners are
     * still notified.
     */
    fun notifyVerificationSuccess() {
        for (listener in sessionRepository.getInternalListeners()) {
            try {
                listener.onVerificationSuccess()
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to notify verification listener: ${e.message}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (logError: Exception) {
                        logError.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Works like notifyVerificationSuccess: a null error becomes "Unknown error", and a throwing
     * listener does not stop the others.
     */
    fun notifyVerificationFailure(error: String?) {
        // Notify any listeners waiting for verification completion
        for (listener in sessionRepository.getInternalListeners()) {
            try {
                listener.onVerificationFailed(error ?: "Unknown error")
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to notify verification listener: ${e.message}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (logError: Exception) {
                        logError.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Consumes a pending opt-out choice. A value of 0 stores false and 1 stores true under
     * OPT_OUT_STATUS, then pendingStatus is reset to -1 so the choice is written only once. Any
     * other value leaves preferences untouched.
     */
    fun initOptOutStatus() {
        try {
            val sdkMonitor = ServiceContainer.getInstance().optOut
            when (sdkMonitor.pendingStatus) {
                0 -> {
                    // Opt-in
                    SharedPrefsWriter(context!!).putBoolean(OPT_OUT_STATUS, false)
                    sdkMonitor.pendingStatus = -1
                }
                1 -> {
                    // Opt-out
                    SharedPrefsWriter(context!!).putBoolean(OPT_OUT_STATUS, true)
                    sdkMonitor.pendingStatus = -1
                }
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to initialize opt-out status: ${e.message}",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }
    
    companion object {
        private const val OPT_OUT_STATUS = "opt_out"

        @JvmField
        var textEngineInitialized = false

        @JvmStatic
        fun isActivityAlive(activity: Activity?): Boolean {
            if (activity == null) {
                return false
            }
            return runCatching { !activity.isFinishing && !activity.isDestroyed }.getOrDefault(false)
        }
    }

    /**
     * Check if the app key is killed.
     */
    fun isAppKeyKilled(): Boolean {
        // A null context or a missing stored value leaves killedKey empty. A null or empty app key
        // never matches, and a non-empty key matches regardless of letter case.
        val sharedPreferences = context?.getSharedPreferences("UXCamPreferences", 0)
        val killedKey = sharedPreferences?.getString("killed_app_key", null) ?: ""
        
        val currentConfig = uxConfigRepository.config
        val appKey = currentConfig.appKey
        
        if (!appKey.isNullOrEmpty() && appKey.equals(killedKey, ignoreCase = true)) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("App key is killed", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return true
        }
        return false
    }

    /**
     * Logs at INFO only when both the setting and verbose logging are on. A logging error is
     * printed and goes no further.
     */
    private fun applyConfigurationLogLine(enabled: Boolean, message: String) {
        if (enabled && Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(message, Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
