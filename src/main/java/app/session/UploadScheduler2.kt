/*
 * Chooses how session uploads get scheduled: through a WorkManager wrapper when the detector
 * reports WorkManager and the wrapper builds, otherwise through the legacy scheduler. The volatile
 * fields publish the choice to other threads, and initialized is set only after the delegates are
 * in place.
 */
package app.session

import android.content.Context
import com.uxcam.screenaction.log.Verbose

internal object UploadScheduler2 {

    @Volatile
    var legacyDelegate: SessionUploadScheduler? = null

    @Volatile
    var workManagerWrapper: WorkManagerWrapper? = null

    @Volatile
    var initialized = false

    @Volatile
    var workManagerAvailable: Boolean = false

    fun initialize(context: Context) {
        // Repeat calls return at once, so the context from the first completed call decides the
        // delegates.
        if (initialized) {
            log("[SCHEDULER] Already initialized, skipping", Verbose.LogLevel.DEBUG)
            return
        }

        log("[SCHEDULER] Initializing upload scheduler", Verbose.LogLevel.INFO)

        workManagerAvailable = WorkManagerDetector.isWorkManagerAvailable(context)

        if (!workManagerAvailable) {
            log("[SCHEDULER] WorkManager not available, setting up legacy delegate", Verbose.LogLevel.WARNING)
            legacyDelegate = SessionUploadScheduler(context)
        } else {
            log("[SCHEDULER] WorkManager is available, initializing wrapper", Verbose.LogLevel.DEBUG)

            try {
                workManagerWrapper = WorkManagerWrapper(context)
                legacyDelegate = null
            } catch (t: Throwable) {
                log("[SCHEDULER] Failed to initialize WorkManager wrapper, falling back to legacy: ${t.message}", Verbose.LogLevel.ERROR)
                workManagerAvailable = false
                legacyDelegate = SessionUploadScheduler(context)
            }
        }

        initialized = true
        log("[SCHEDULER] Initialization complete (WorkManager available: $workManagerAvailable)", Verbose.LogLevel.INFO)
    }

    private fun log(message: String, level: Verbose.LogLevel = Verbose.LogLevel.INFO) {
        // Messages are written only when verbose and debug logging are both on; an exception from
        // the logger is printed, not thrown.
        if (Verbose.verboseEnabled && com.uxcam.screenaction.log.Verbose.debugEnabled) {
            try {
                com.uxcam.screenaction.log.Verbose.logInternal(message, level, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
