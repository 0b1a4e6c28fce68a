/*
 * Holds an expiry timestamp and an optional cancel URL.
 */
package app.session

data class UploadTokens(
    val expiresAt: Long,
    val cancelUrl: String?,
)
