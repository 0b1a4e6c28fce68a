package com.uxcam

/** The cross-platform framework the SDK runs under, as its wrapper sets it (e.g. "flutter"); null for a native app. */
object SdkEnvironment {
    @JvmField
    @Volatile
    var platform: String? = null
}
