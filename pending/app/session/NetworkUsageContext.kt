package app.session

/**
 * Plain holder without an equality override, so instances compare by identity.
 */
private class NetworkUsageContext(
    val networkManager: SessionMarker,
    val dataUsageTracker: UploadPolicyChecker
)
