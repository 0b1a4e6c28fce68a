/*
 * UpdateEvent with an app key, reason, message and retry flag. Its timestamp defaults to
 * System.currentTimeMillis at construction.
 */
package app.session

internal data class VerificationFailed(
    val appKey: String,
    val reason: String,
    val errorMessage: String?,
    val retryable: Boolean,
    val timestamp: Long = System.currentTimeMillis()
) : UpdateEvent()
