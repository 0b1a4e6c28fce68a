package com.uxcam

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import app.session.AnrRecorded
import app.session.AnrWatchdog
import app.session.CancelReason
import app.session.CheckpointManager
import app.session.DataProcessingResult
import app.session.EncodeState
import app.session.EncodingTelemetry
import app.session.FileNameProvider
import app.session.GestureTracker
import app.session.PairTimestampListener
import app.session.RecordingAnchor
import app.session.ScreenEventBridge
import app.session.ScreenshotConfigFactory
import app.session.ServiceContainer
import app.session.SessionContext
import app.session.SessionDataUtils
import app.session.SessionFilterEngine
import app.session.StopAnchor
import app.session.TextValue
import app.session.TimeSource
import app.session.TypedValue
import app.session.UploadManager
import app.session.UxLogger
import app.session.VerificationError2
import app.session.getShared
import app.session.ioScope
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.util.Timer
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The recording core of one container: starts frame capture and the ANR watchdog for a session,
 * stops capture at the stop anchor, and writes the session's data file and hands it to upload.
 */
internal class Backstop(
    private val bridge: ScreenEventBridge,
    private val encodeState: EncodeState,
    private val clock: TimeSource,
    private val gestures: GestureTracker,
) {
    /** The session the service records, or null before a start and after a stop. */
    @Volatile var currentSession: SessionContext? = null
    @Volatile var timerManager: Timer? = null
    @Volatile var anrWatchdog: AnrWatchdog? = null
    @Volatile private var anchor: RecordingAnchor? = null

    /** Context phase: the recording infrastructure is set up before any activity exists. */
    fun prepare() {
        ServiceContainer.getInstance().getSessionUploader().initialize()
    }

    fun logSystemInfo(activity: Activity?) {
        val props = HashMap<String, String>()
        props["deviceModel"] = Build.MODEL ?: ""
        props["osVersion"] = Build.VERSION.RELEASE ?: ""
        props["apiLevel"] = Build.VERSION.SDK_INT.toString()
        props["activity"] = activity?.javaClass?.name ?: ""
        props["timeMs"] = clock.timeMillis.toString()
        UxLogger.logInfo("[ #event# ]".replace("#event#", "systemInfo"), props)
    }

    fun startRecordingSession(session: SessionContext, recordingAnchor: RecordingAnchor) {
        currentSession = session
        anchor = recordingAnchor
        ServiceContainer.getInstance().recordingState.apply {
            isRecording.set(true)
            isSessionActive = true
            screenRecordingEnabled = session.videoConfig != null
        }
        encodeState.timeOffset = 0f
        // Frames are captured only for a session that records video.
        // Frames are encoded by the shared video controller once it is ready.
        session.videoConfig?.let {
            val recorder = ServiceContainer.getInstance().getSessionUploader()
            val telemetry = EncodingTelemetry()
            recorder.start(telemetry, ScreenshotConfigFactory.create(it), true)
            recorder.pipelineHolder.current.get()?.frameSink?.let { frames ->
                getShared().whenReady { video -> video?.start(session, frames, telemetry, recordingAnchor.monotonicNs) }
            }
        }
        anrWatchdog = AnrWatchdog(ANR_INTERVAL_MS, ANR_THRESHOLD_MS).also { watchdog ->
            watchdog.listener = PairTimestampListener { report, durationMs -> recordAnr(report, durationMs) }
            watchdog.start()
        }
        CheckpointManager.current.start()
    }

    private fun recordAnr(report: android.util.Pair<*, *>?, durationMs: Long) {
        val start = anchor ?: return
        val payload = JSONObject()
            .put("threads", report?.first)
            .put("header", report?.second)
            .put("duration", durationMs)
        val timeUs = ((SystemClock.elapsedRealtimeNanos() - start.monotonicNs) / 1000L).coerceAtLeast(0L)
        ServiceContainer.getInstance().getFrameStore().addFact(AnrRecorded(timeUs, payload))
    }

    /** Closes the frame pipeline, so no frame is captured past the stop anchor. */
    fun stopVideoCaptureAt(stopAnchor: StopAnchor, crashed: Boolean) {
        Verbose.debugD(
            { "[BACKSTOP] stop capture local=${stopAnchor.localSessionId} relativeMs=${stopAnchor.relativeMs} crashed=$crashed" },
            Verbose.LogTag.SCREEN_RECORDING,
        )
        // The coordinator has released currentSession by now: the video is the anchor's session's.
        getShared().whenReady { if (it != null && it.sessionId == stopAnchor.localSessionId) it.stopAt(stopAnchor.relativeMs) }
        ServiceContainer.getInstance().getSessionUploader().stop()
    }

    fun createDataFileAndTriggerUpload(
        crashLog: String,
        crashed: Boolean,
        session: SessionContext,
        stopAnchor: StopAnchor,
    ) {
        val dataFile = writeDataFile(session, stopAnchor, crashLog, crashed, false)
        // The verified session filter rules judge the ended session: one they reject is cancelled
        // for DATA_FILTER (cancel registry entry, marker, backend cancel) instead of uploaded.
        val facts = ServiceContainer.getInstance().getFrameStore().sessionFacts()
        val engine = SessionFilterEngine(
            ArrayList<TypedValue>(facts.screenFacts.map { TextValue(it.screenName) }),
            ServiceContainer.getInstance().filterConfig?.sessionFilterRules,
            crashed,
            (stopAnchor.relativeMs / 1000).toInt(),
            facts.gestureFacts.size,
        )
        if (!engine.filter.evaluate(engine.samplingConfig).passed) {
            ioScope.launch {
                ServiceContainer.getInstance().getCancelGateway()
                    .cancelSession(VerificationError2.DataFilter, CancelReason.DATA_FILTER, session.localSessionId)
            }
            return
        }
        // The upload manager keeps the flag as the session's has-video flag (retryAllowed): the data
        // waits for the video of a session that records one.
        val hasVideo = ServiceContainer.getInstance().recordingState.screenRecordingEnabled
        UploadManager.getInstance().onDataProcessed(
            DataProcessingResult(session.localSessionId, session.sessionFolder, session.backendSessionId, dataFile, hasVideo)
        )
    }

    /** Checkpoint: the current session's data so far is written as intermediate data. */
    fun flush() {
        val session = currentSession ?: return
        writeDataFile(session, null, "", false, true)
    }

    private fun writeDataFile(
        session: SessionContext,
        stopAnchor: StopAnchor?,
        crashLog: String,
        crashed: Boolean,
        intermediate: Boolean,
    ): File {
        val data = bridge.sessionData(session, stopAnchor, crashLog, crashed, intermediate)
        val file = File(session.sessionFolder, FileNameProvider.fileName(true))
        SessionDataUtils.writeArtifact(data.toString(), file, ServiceContainer.getInstance().dataTransfer.encrypted)
        return file
    }

    /** Pending gestures go into the facts and the per-session touch state is dropped. */
    fun clearSessionData(sessionId: String) {
        gestures.reset()
    }

    fun releaseSession(sessionId: String) {
        if (currentSession?.localSessionId == sessionId) currentSession = null
    }

    fun onServiceStopped() {
        ServiceContainer.getInstance().recordingState.isRecording.set(false)
        currentSession = null
        anchor = null
    }

    companion object {
        private const val ANR_INTERVAL_MS = 500
        private const val ANR_THRESHOLD_MS = 5000
    }
}
