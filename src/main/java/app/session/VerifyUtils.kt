package app.session

import com.uxcam.screenaction.log.Verbose

/** Why a verify response was refused. */
internal enum class VerifyErrorCode { PARSING_FAILED }

/** The verify flow's failure log line. */
internal object VerifyUtils {
    /** Logs that verification failed with [code] at [field] of the response. */
    fun logVerifyFailure(code: VerifyErrorCode, field: String) {
        if (!Verbose.verboseEnabled) return
        try {
            Verbose.logInternal("[VERIFY_FAILURE] Code=$code Field=$field", Verbose.LogLevel.ERROR, Verbose.LogTag.VERIFY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
