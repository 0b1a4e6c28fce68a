/*
 * A SessionOutcome carrying a SkipReason, printed as Skipped(reason=...).
 */
package app.session

internal data class ValidationResult(val reason: SkipReason) : SessionOutcome() {
    override fun toString(): String = "Skipped(reason=$reason)"
}
