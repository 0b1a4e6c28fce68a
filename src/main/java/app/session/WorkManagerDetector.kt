/*
 * Decides once whether WorkManager is usable and caches the answer in a volatile field. It first
 * checks that CoroutineWorker can be loaded, then calls WorkManager.getInstance(context) by
 * reflection, which fails when WorkManager is not initialized. Every failure logs under debug mode
 * and yields false. Two threads calling before the cache is set may each run the check, and the
 * last write wins.
 */
package app.session

import android.content.Context

import androidx.work.WorkManager

import com.uxcam.screenaction.log.Verbose

import java.lang.reflect.InvocationTargetException

object WorkManagerDetector {

    @Volatile
    private var cachedAvailability: Boolean? = null

    fun isWorkManagerAvailable(context: Context): Boolean {
        // A null cache means no check has run yet; a cached true or false returns at once.
        cachedAvailability?.let { return it }

        val result = try {
            // Throws ClassNotFoundException when the class is absent from the classpath.
            Class.forName("androidx.work.CoroutineWorker")

            val getInstanceMethod = WorkManager::class.java.getMethod("getInstance", Context::class.java)
            // A null receiver works because getInstance is static; anything it throws arrives
            // wrapped in InvocationTargetException.
            getInstanceMethod.invoke(null, context)

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager is available and initialized", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            true
        } catch (e: ClassNotFoundException) {

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager class not found on classpath", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            false
        } catch (e: NoClassDefFoundError) {

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager not available: ${e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            false
        } catch (e: InvocationTargetException) {

            // The cause is the original failure from getInstance, and its message is preferred in
            // the log.
            val cause = e.cause

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager not initialized: ${cause?.message ?: e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            false
        } catch (e: Exception) {

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] Unexpected error checking WorkManager: ${e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            false
        }

        // A false result is cached too, so WorkManager initialized later is not noticed by this
        // object.
        cachedAvailability = result
        return result
    }
}
