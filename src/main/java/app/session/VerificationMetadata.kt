/*
 * Verification record; verifiedAt defaults to creation time in epoch milliseconds; only
 * isOfflineSession is required.
 */
package app.session

data class VerificationMetadata(
    val verifiedAt: Long = System.currentTimeMillis(),
    val ttlSeconds: Long? = null,
    val verifyLimits: VerifyLimits? = null,
    val isOfflineSession: Boolean,
    val fallbackFromCache: Boolean = false
)
