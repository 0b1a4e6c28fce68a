package app.session

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONObject

import app.session.BackendSessionStore

/**
 * Utility logger that writes structured events to the session debug log file.
 */
internal class EventLogger(
    private val contextProvider: ApplicationProvider,
    private val preferences: ContextProviderHolder,
    private val logLevelProvider: LogLevelFilter,
    private val writerProvider: SessionManagerHolder,
    private val lineFormatter: LogEntryFactory,
) {
    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Write a structured log event with string parameters.
     */
    fun log(level: LogLevel, tag: String, params: Map<String, String?>) {
        // Without an application context nothing is logged.
        val context = BackendSessionStore.getContext() ?: return

        // Without a context the debug log counts as enabled.
        val prefsContext = BackendSessionStore.getContext()
        if (prefsContext != null) {
            val sp = prefsContext.getSharedPreferences("UXCamLog", Context.MODE_PRIVATE)
            // A missing preference counts as enabled. Only an explicit false turns the debug log
            // off.
            val enableDebugLog = sp.getBoolean("enableDebugLog", true)
            if (!enableDebugLog) return
        }

        if (!logLevelProvider.shouldLog(level)) return

        // With no debug log writer in the session manager, the event is dropped.
        val writer = writerProvider.sessionManager.logWriter ?: return
        val levelName = level.name

        // Null values become JSONObject.NULL so the key stays in the entry as an explicit JSON
        // null instead of being left out.
        val payload = params.mapValues { (_, value) -> value ?: JSONObject.NULL }

        val entry = LogEntryFactory(context).buildEntry(
            tag, levelName, payload,
        )

        writer.log(entry.toString(), level)
    }
}
