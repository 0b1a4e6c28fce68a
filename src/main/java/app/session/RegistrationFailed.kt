/*
 * Failure marker with a message and an optional cause; the no-argument constructor supplies a
 * fixed message and a null cause.
 */
package app.session

internal data class RegistrationFailed(
    val message: String,
    val cause: Exception?,
) : SessionMarker2 {
    constructor() : this(message = "Required activity instrumentation registration failed", cause = null)

    override fun toString(): String = "Failed(message=$message, cause=$cause)"
}
