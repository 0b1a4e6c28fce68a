package app.session

import org.json.JSONObject

/** A crash report and the local id of the session that crashed (null when none was recording). */
internal class CrashLog(val report: JSONObject, val sessionToken: String?)

internal object CrashLogStore {
    fun parse(report: JSONObject): CrashLog =
        CrashLog(report, report.optString(CrashReportBuilder.SESSION_ID).ifEmpty { null })

    /** Closes the crashed session's debug log so what it still holds is written before the process ends. */
    fun flush(sessionToken: String) {
        ServiceContainer.getInstance().httpClient.stop(sessionToken)
    }
}
