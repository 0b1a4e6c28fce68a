/*
 * Bundles the inputs for one verification run; sessionInfo and pendingCounts may be null.
 */
package app.session

internal data class VerificationContext(
    val environment: VerificationEnvironment,
    val deviceInfo: DeviceInfo,
    val appInfo: AppInfo,
    val sessionInfo: SessionInfo?,
    val networkStatus: NetworkState,
    val pendingCounts: PendingCounts?,
    val forceRefresh: Boolean
)
