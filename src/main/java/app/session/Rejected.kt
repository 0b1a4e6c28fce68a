/*
 * A BaseEntry variant that carries only the RejectReason.
 */
package app.session

internal data class Rejected(val reason: RejectReason) : BaseEntry()
