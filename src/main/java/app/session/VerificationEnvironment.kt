/*
 * A verification type with an optional base URL and extra headers, which default to empty.
 */
package app.session

data class VerificationEnvironment(
    val type: VerificationType,
    val baseUrl: String? = null,
    val customHeaders: Map<String, String> = emptyMap()
)
