package app.session

import com.uxcam.screenaction.log.Verbose

/**
 * An SDK error event: the "[ #event# ]" message named after the site that failed, with its
 * parameters, written to the SDK log at the caller's level (2 = error, otherwise info).
 */
class ErrorReport {
    @JvmField var message = "[ #event# ]"
    val params = LinkedHashMap<String, String?>()

    fun withSite(site: String): ErrorReport = apply { message = message.replace("#event#", site) }

    fun put(key: String, value: String?): ErrorReport = apply { params[key] = value }

    fun report(level: Int) {
        if (!Verbose.verboseEnabled) return
        val logLevel = if (level == 2) Verbose.LogLevel.ERROR else Verbose.LogLevel.INFO
        Verbose.logInternal("$message $params", logLevel, Verbose.LogTag.DEFAULT)
    }
}
