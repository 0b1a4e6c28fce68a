/*
 * Wraps a PreconditionResult as a RecordBase variant.
 */
package app.session

internal data class Immediate(val result: PreconditionResult) : RecordBase()
