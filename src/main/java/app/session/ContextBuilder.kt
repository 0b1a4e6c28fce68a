/*
 * Assembles the device, app, session, network, environment and pending-storage snapshot that is
 * sent for session verification. buildVerificationContext and buildReverificationContext each call
 * the public builders and the private network builder, then read three pending counts from one
 * shared StorageStatsScanner, refreshing it before every read. The scanner is created lazily on
 * first use when none was injected. The two entry points differ only in where session info comes
 * from and how forceRefresh is set.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import device.DeviceUtils
import app.config.ReleaseChannel
import app.network.isMetered
import com.uxcam.SdkEnvironment
import java.util.TimeZone
import app.session.BackendSessionStore
import app.network.NetworkUtils

internal class ContextBuilder(
    private val context: Context,
    uxConfigRepository: ConfigProvider,
    private val defaultEnvironmentProvider: EnvironmentProvider,
    fileRootUrl: String,
    private val config: StorageStatsScanner?
) {
    /**
     * Uses the injected scanner when one was given, otherwise builds one from the context on first
     * access; later calls reuse that same instance.
     */
    private val lazyConfig = lazy { config ?: StorageStatsScanner(context) }

    fun buildDeviceInfo(): DeviceInfo {
        val deviceId: String = DeviceUtils.generateUniqueId(context)
        val deviceType: String = DeviceUtils.getDeviceType(context)
        val model = Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        val metrics = context.resources.displayMetrics
        // Screen size is width by height in pixels from the current display metrics, e.g.
        // 1080x2400; the time zone is the default zone's ID string.
        val screen = "${metrics.widthPixels}x${metrics.heightPixels}"
        val timeZone = TimeZone.getDefault().id
        return DeviceInfo(deviceId, deviceType, model, osVersion, screenResolution = screen, timezone = timeZone)
    }

    fun buildAppInfo(): AppInfo {
        val interfaces = BackendSessionStore.versionInfo(context)
        val appName: String = context.packageName
        val first: String = interfaces.first
        // The container instance may be null, in which case a null screenshot module name is
        // passed to the build identifier lookup.
        val appConfig = ServiceContainer.instance
        val platform = SdkEnvironment.platform
        val app = AppInfo(
            packageName = appName,
            appVersion = first,
            buildIdentifier = BackendSessionStore.buildIdentifier(context, appConfig?.screenshotModuleName),
            frameworkType = platform
        )
        return app
    }

    fun buildEnvironment(): VerificationEnvironment {
        // defaultEnvironmentProvider must be a DefaultEnvironmentProvider, or this cast throws
        // ClassCastException.
        val environmentManager = this.defaultEnvironmentProvider as DefaultEnvironmentProvider
        val buildStage = environmentManager.getBuildStage(context)
        // Maps release channels onto verification types: RELEASE to PRODUCTION, BETA to STAGING,
        // ALPHA to DEVELOPMENT, and any other stage to CUSTOM.
        val environmentType = when (buildStage) {
            ReleaseChannel.RELEASE -> VerificationType.PRODUCTION
            ReleaseChannel.BETA -> VerificationType.STAGING
            ReleaseChannel.ALPHA -> VerificationType.DEVELOPMENT
            else -> VerificationType.CUSTOM
        }
        val index = VerificationEnvironment(type = environmentType)
        return index
    }

    private fun buildSessionInfo(): SessionInfo {
        // Mode 0 opens the preferences file privately. Both recorded counters fall back to 0 when
        // the file or key is absent, pending counts are fixed at 0, and a NEW session starts with
        // no backend session ID.
        val prefs: SharedPreferences? = context.getSharedPreferences(
            "UXCamPreferences",
            0
        )
        val deviceInternalSessionId = SessionStage.NEW
        val recordedSessions = prefs?.getInt(
            "recorded_session_count",
            0
        ) ?: 0
        val recordedVideos = prefs?.getInt(
            "recorded_video_count",
            0
        ) ?: 0
        val sessionInfo = SessionInfo(
            backendSessionId = null,
            sessionStage = deviceInternalSessionId,
            sessionsPendingOnDevice = 0,
            videosPendingOnDevice = 0,
            sessionsRecordedOnDevice = recordedSessions,
            videosRecordedOnDevice = recordedVideos
        )
        return sessionInfo
    }

    private fun buildNetworkState(): NetworkState {
        val hasNetwork =
            NetworkUtils.isConnected(context, true)
        // Connectivity is checked first, so a device with no connection is DISCONNECTED without
        // any metered check; only a live connection is split into METERED or CONNECTED.
        if (!hasNetwork) {
            return NetworkState.DISCONNECTED
        } else {
            val isMetered = context.isMetered()
            if (isMetered) {
                return NetworkState.METERED
            } else {
                return NetworkState.CONNECTED
            }
        }
    }

    /**
     * Reads session info fresh from preferences, unlike buildReverificationContext, which takes it
     * from the caller.
     */
    fun buildVerificationContext(trigger: Trigger): VerificationContext {
        val environment = buildEnvironment()
        val device = buildDeviceInfo()
        val app = buildAppInfo()
        val session = buildSessionInfo()
        val networkState = buildNetworkState()
        val storage = lazyConfig.value
        // Stats are refreshed before each count is read
        storage.refreshStorageStats()
        val uploadCount = storage.uploadCount
        storage.refreshStorageStats()
        val crashCount = storage.crashCount
        storage.refreshStorageStats()
        val legacyCount = storage.legacyCount
        val (uploads, crashes, legacy) = Triple(uploadCount, crashCount, legacyCount)
        // forceRefresh is true only for a ManualTagRequest or IdleState trigger; every other
        // trigger yields false.
        val pendingTag = if (trigger is ManualTagRequest || trigger is IdleState) {
            true
        } else {
            false
        }
        val verificationContext = VerificationContext(
            environment = environment,
            deviceInfo = device,
            appInfo = app,
            sessionInfo = session,
            networkStatus = networkState,
            pendingCounts = PendingCounts(
                uploads,
                crashes,
                legacy
            ),
            forceRefresh = pendingTag
        )
        return verificationContext
    }

    /**
     * Reuses the given session info but forces its stage to REVERIFY, copying only when the stage
     * differs, and always sets forceRefresh to true.
     */
    fun buildReverificationContext(sessionInfo: SessionInfo): VerificationContext {
        val originalStage = sessionInfo.sessionStage
        val reverifyInfo = if (originalStage != SessionStage.REVERIFY) {
            sessionInfo.copy(sessionStage = SessionStage.REVERIFY)
        } else {
            sessionInfo
        }
        val sessionInfo2 = reverifyInfo

        val environment = buildEnvironment()
        val device = buildDeviceInfo()
        val app = buildAppInfo()
        val networkState = buildNetworkState()
        val storage = lazyConfig.value
        // Stats are refreshed before each count is read
        storage.refreshStorageStats()
        val uploadCount = storage.uploadCount
        storage.refreshStorageStats()
        val crashCount = storage.crashCount
        storage.refreshStorageStats()
        val legacyCount = storage.legacyCount
        val (uploads, crashes, legacy) = Triple(uploadCount, crashCount, legacyCount)
        val vc = VerificationContext(
            environment = environment,
            deviceInfo = device,
            appInfo = app,
            sessionInfo = sessionInfo2,
            networkStatus = networkState,
            pendingCounts = PendingCounts(
                uploads,
                crashes,
                legacy
            ),
            forceRefresh = true
        )
        return vc
    }
}
