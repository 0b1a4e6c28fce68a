/*
 * Immutable pairing of an epoch with a localSessionId string.
 */
package app.session

internal data class StartLease(val epoch: Long, val localSessionId: String)
