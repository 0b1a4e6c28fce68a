/*
 * Handles uncaught exceptions by recording the crash for the session and then always passing the
 * throwable on: to the previous handler, else to the current default handler if that is not this
 * one, else by killing the process. handleCrash treats crash handling as enabled when the config
 * cannot be read. When it is disabled, handleCrash only calls uploadCrashLog with an empty string.
 * Otherwise it builds a crash report and sends an analytics event. It then cancels a deferred
 * track and marks the session cancelled if the filter rules reject it. Last, it journals the
 * crash, uploads the crash log and, when the upload returns true and a session token was parsed,
 * flushes stored crash logs. Most steps run inside runCatching, so one failure does not stop the
 * rest.
 */
package app.session

import android.os.Process

import com.uxcam.screenaction.log.Verbose

import java.util.HashMap

import kotlin.system.exitProcess

internal class CrashHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    /**
     * The finally block forwards the crash even when handleCrash throws; that failure is only
     * logged.
     */
    override fun uncaughtException(crashThread: Thread, crashThrowable: Throwable) {
        try {
            handleCrash(crashThread, crashThrowable)
        } catch (handlerError: Throwable) {
            Companion.logError("Sessionkit crash handling failed: ${handlerError.message}")
        } finally {
            forwardToDefault(crashThread, crashThrowable)
        }
    }

    fun handleCrash(crashThread: Thread, crashThrowable: Throwable) {
        // An unreadable config counts as enabled, so the full crash path runs.
        val crashHandlingEnabled = runCatching {
            ServiceContainer.getInstance().getConfigHolder().config.isCrashHandlingEnabled
        }.getOrDefault(true)

        if (!crashHandlingEnabled) {
            Companion.logDebug("Crash handling disabled; stopping session without crash metadata")
            runCatching {
                // With crash handling off, uploadCrashLog is still called, with an empty string
                // instead of crash data.
                ServiceContainer.getInstance().getLifecycleHandler().recordingPipeline.uploadCrashLog("")
            }
            return
        }

        Companion.logDebug("EXCEPTION IN CUSTOM EXCEPTION HANDLER")

        // A failed build gives null; the later steps still run, and the uploaded crash text falls
        // back to the throwable's toString.
        val parsedCrashData = runCatching {
            CrashReportBuilder.build(crashThread, crashThrowable)
        }.onFailure {
            Companion.logError("Error parsing crash data: ${it.message}")
        }.getOrNull()

        // If the analytics event fails, the failure's message is reported through an
        // SdkEventLogger event instead; a failure there is dropped.
        runCatching {
            val params = HashMap<String, String>().apply {
                put("exception", crashThrowable.toString())
            }
            AnalyticsUtils.sendEvent("UnCaughtExceptionHandled", params)
        }.onFailure { analyticsError ->
            runCatching {
                val report = SdkEventLogger().event("UncaughtExceptionHandler::uncaughtException()")
                report.put("reason", analyticsError.message)
                report.send(1)
            }
        }

        // The parsed log is used only for its session token at the end; it stays null when the
        // report is null or parsing fails.
        val gson = parsedCrashData?.let {
            runCatching { CrashLogStore.parse(it) }.getOrNull()
        }

        runCatching {
            ServiceContainer.getInstance().deferredProvider.value.track?.cancel()
        }

        runCatching {
            // The rules are evaluated against a fixed SessionContext2 of zeros, true and two empty
            // sets, not against data from the crashed session.
            val filterResult = CrashRuleFilter.parseCrashFilter(
                ServiceContainer.getInstance().filterConfig?.sessionFilterRules,
            ).evaluate(
                SessionContext2(0, 0, true, emptySet(), emptySet()),
            )
            if (!filterResult.passed) {
                val lcm = LifecycleManager.instance
                val localId = lcm?.let { it.state.value.name }
                // Nothing is marked when there is no LifecycleManager instance or its state name
                // is null or empty.
                if (!localId.isNullOrEmpty()) {
                    val reason = CancelReason.DATA_FILTER
                    runCatching {
                        val manifest = ServiceContainer.getInstance().getCancelRegistry()
                        val entries = manifest.loadCancelledSessions()
                        // status 6 marks the session as cancelled
                        entries[localId] = 6
                        manifest.saveCancelledSessions(entries)
                    }
                    // This call sits outside the inner runCatching, so the cancel reason is still
                    // recorded in the upload store when loading or saving the manifest fails.
                    UploadManager.getInstance().store.recordCancelReason(localId, 6)
                    Companion.logDebug("Marked crashed session as cancelled in manifest: local=$localId, reason=$reason")
                }
            }
        }.onFailure {
            Companion.logError("Error marking crashed session as cancelled: ${it.message}")
        }

        // The recovery journal keeps the crash for the session's upload at the next launch.
        SessionRecoveryJournal.recordCrashJournal(parsedCrashData)
        val crashData = parsedCrashData?.toString() ?: crashThrowable.toString()
        // An exception during upload counts as false, which prevents the flush below.
        val shouldFlushPersistedLogs = runCatching {
            ServiceContainer.getInstance().getLifecycleHandler().recordingPipeline.uploadCrashLog(crashData)
        }.getOrDefault(false)

        val sessionToken = gson?.sessionToken.orEmpty()
        // Flushing needs a true upload result and a non-empty token; a null parsed log gives an
        // empty token and skips it.
        if (shouldFlushPersistedLogs && sessionToken.isNotEmpty()) {
            runCatching {
                CrashLogStore.flush(sessionToken)
            }
        }
    }

    fun forwardToDefault(crashThread: Thread, crashThrowable: Throwable) {
        // The previous handler wins; otherwise the current default is used unless it is this
        // handler, which would call straight back into this method.
        val fallback = previousHandler
            ?: Thread.getDefaultUncaughtExceptionHandler()?.takeIf { it !== this }

        if (fallback != null) {
            fallback.uncaughtException(crashThread, crashThrowable)
            return
        }

        // With no handler to forward to, the process is killed, and exitProcess(10) follows.
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }

    /**
     * Both loggers write only when verbose and debug logging are both enabled, and neither lets a
     * logging failure escape.
     */
    companion object {
        fun logDebug(message: String) {
            runCatching {
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(message, Verbose.LogLevel.DEBUG, tag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        fun logError(message: String) {
            runCatching {
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(message, Verbose.LogLevel.ERROR, tag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
