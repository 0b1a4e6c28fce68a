package com.uxcam.datamodel

import com.uxcam.screenshot.model.UXCamOcclusion

/**
 * The SDK configuration a manual start carries, built from the app key. The switches keep their
 * defaults until another config is applied onto this one.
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

    class Builder(private val appKey: String) {
        fun build(): UXConfig = UXConfig(appKey)
    }
}
