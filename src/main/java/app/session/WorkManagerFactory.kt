/*
 * Probes for WorkManager and, when it can be used, builds a wrapper for the owner's context. Every
 * failure, whether a missing class, an unavailable WorkManager or a constructor error, ends in
 * null.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

/** Instantiates the WorkManager-backed scheduler,
 *  returning null when WorkManager is unavailable. */
internal class WorkManagerFactory(private val owner: SessionUploadScheduler) : () -> WorkManagerWrapper? {
    override fun invoke(): WorkManagerWrapper? {
        // The class probe turns an absent WorkManager library into null here, before any
        // WorkManager type is touched.
        try { Class.forName("androidx.work.CoroutineWorker") } catch (e: ClassNotFoundException) { return null } catch (e: NoClassDefFoundError) { return null }
        if (WorkManagerDetector.isWorkManagerAvailable(owner.context)) {
            try {
                return WorkManagerWrapper(owner.context)
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[DELEGATE] Failed to create WorkManagerWrapper: ${e.message}",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.SESSION_UPLOAD
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }
        return null
    }
}
