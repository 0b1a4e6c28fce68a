/*
 * A CommandResult variant that carries the ValidationResult it was built with.
 */
package app.session

internal data class Skip(val result: ValidationResult) : CommandResult()
