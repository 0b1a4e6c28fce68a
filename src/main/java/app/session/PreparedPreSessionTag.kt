/*
 * Pairs a PendingTag with its sessionRelativeTimeUs value.
 */
package app.session

internal data class PreparedPreSessionTag(val pending: PendingTag, val sessionRelativeTimeUs: Long)
