package app.session

import com.uxcam.screenaction.log.Verbose

/**
 * One SDK event: the template's `#event#` is replaced with the event name, values are added with
 * putInt/putString, and send writes it to the SDK log at the given level.
 */
internal class SdkEventLogger {
    var eventTemplate = "[ #event# ]"
    val params = LinkedHashMap<String, String>()

    fun putInt(key: String, value: Int): SdkEventLogger = apply { params[key] = value.toString() }

    fun putString(key: String, value: String): SdkEventLogger = apply { params[key] = value }

    /** A new event named [name] on this logger's template. */
    fun event(name: String): SdkEventLogger =
        SdkEventLogger().also { it.eventTemplate = eventTemplate.replace("#event#", name) }

    /** A value that may be null (an exception message) is added as "null". */
    fun put(key: String, value: String?): SdkEventLogger = putString(key, value.toString())

    /** Levels as the log level setting counts them: 1 error, 2 warning, 3 info, else debug. */
    fun send(level: Int) {
        val logLevel = when (level) {
            1 -> Verbose.LogLevel.ERROR
            2 -> Verbose.LogLevel.WARNING
            3 -> Verbose.LogLevel.INFO
            else -> Verbose.LogLevel.DEBUG
        }
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal("$eventTemplate $params", logLevel, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
