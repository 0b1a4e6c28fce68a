package com.uxcam.datamodel

import com.uxcam.screenshot.model.UXCamOcclusion

/**
 * The SDK configuration a manual start carries, built from the app key and the builder's switches.
 */
class UXConfig private constructor(appKey: String) {
    var appKey: String = appKey
        private set
    var isVerboseLogEnabled = false
        private set
    var isVerboseDebugModeEnabled = false
        private set
    var isExperimentalForceQuitVideoRecoveryEnabled = false
        private set
    var isAutomaticScreenNameTaggingEnabled = true
        private set
    var isCrashHandlingEnabled = true
        private set
    var isImprovedScreenCaptureEnabled = false
        private set
    var isFrameSyncOcclusionEnabled = false
        private set
    var multiSessionRecordStatus = MultiSessionRecordStatus.ENABLED
        private set
    var occlusions: List<UXCamOcclusion> = emptyList()
        private set
    var environment: String? = null
        private set
    private var flagSecureHonored = false

    fun honorFlagSecure(): Boolean = flagSecureHonored

    /** Takes every setting of [other], the app key included. */
    fun apply(other: UXConfig) {
        appKey = other.appKey
        isVerboseLogEnabled = other.isVerboseLogEnabled
        isVerboseDebugModeEnabled = other.isVerboseDebugModeEnabled
        isExperimentalForceQuitVideoRecoveryEnabled = other.isExperimentalForceQuitVideoRecoveryEnabled
        isAutomaticScreenNameTaggingEnabled = other.isAutomaticScreenNameTaggingEnabled
        isCrashHandlingEnabled = other.isCrashHandlingEnabled
        isImprovedScreenCaptureEnabled = other.isImprovedScreenCaptureEnabled
        isFrameSyncOcclusionEnabled = other.isFrameSyncOcclusionEnabled
        multiSessionRecordStatus = other.multiSessionRecordStatus
        occlusions = other.occlusions
        environment = other.environment
        flagSecureHonored = other.flagSecureHonored
    }

    /** Whether a new session starts on its own when the app comes back to the foreground. */
    enum class MultiSessionRecordStatus { ENABLED, DISABLED, DISABLED_BUT_NOT_STARTED }

    /** Sets each switch the start reads; a switch not set keeps its default. */
    class Builder(private val appKey: String) {
        private val config = UXConfig(appKey)

        fun enableVerboseLog(enabled: Boolean) = apply { config.isVerboseLogEnabled = enabled }
        fun enableVerboseDebugMode(enabled: Boolean) = apply { config.isVerboseDebugModeEnabled = enabled }
        fun enableExperimentalForceQuitVideoRecovery(enabled: Boolean) =
            apply { config.isExperimentalForceQuitVideoRecoveryEnabled = enabled }
        fun enableAutomaticScreenNameTagging(enabled: Boolean) = apply { config.isAutomaticScreenNameTaggingEnabled = enabled }
        fun enableCrashHandling(enabled: Boolean) = apply { config.isCrashHandlingEnabled = enabled }
        fun enableImprovedScreenCapture(enabled: Boolean) = apply { config.isImprovedScreenCaptureEnabled = enabled }
        fun enableFrameSyncOcclusion(enabled: Boolean) = apply { config.isFrameSyncOcclusionEnabled = enabled }
        fun multiSessionRecordStatus(status: MultiSessionRecordStatus) = apply { config.multiSessionRecordStatus = status }
        fun occlusions(occlusions: List<UXCamOcclusion>) = apply { config.occlusions = occlusions }
        fun environment(environment: String?) = apply { config.environment = environment }
        fun honorFlagSecure(honor: Boolean) = apply { config.flagSecureHonored = honor }

        fun build(): UXConfig = UXConfig(appKey).also { it.apply(config) }
    }
}
