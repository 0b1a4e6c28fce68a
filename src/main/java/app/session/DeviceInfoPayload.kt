/*
 * Builds a fixed JSON object once in init and exposes it as payload. The object describes the
 * device, the app build, the SDK and the environment. Values come from the config repository, a
 * default environment provider, private shared preferences, and static device and session helpers.
 */
package app.session

import android.content.Context
import android.os.Build
import app.session.BackendSessionStore
import org.json.JSONObject

/**
 * Device, app and SDK details collected into one JSON object.
 */
class DeviceInfoPayload(
    context: Context,
    defaultEnvironmentProvider: DefaultEnvironmentProvider,
    uxConfigRepository: ConfigProvider
) {
    val payload: JSONObject

    init {
        // A null configured environment falls back to the provider's default for this context.
        val environment = uxConfigRepository.config.environment
            ?: defaultEnvironmentProvider.defaultEnvironment(context)

        val prefs = context?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        // Both recorded counters read 0 when the key is missing or no preferences are available.
        val sessionsOnDevice = prefs?.getInt("recorded_session_count", 0) ?: 0
        val videosOnDevice = prefs?.getInt("recorded_video_count", 0) ?: 0
        val deviceTypeRef = device.DeviceUtils.generateUniqueId(context)
        val lib = ServiceContainer.getInstance()
        val gvDeviceType = BackendSessionStore.buildIdentifier(context, lib.screenshotModuleName)
        val io = device.DeviceUtils.getDeviceType(context)
        // Only the first element of the version pair goes into the payload, as appVersion.
        val currentVersionPair = BackendSessionStore.versionInfo(context)
        val appVersionName = currentVersionPair.first
        val osVersion: String = Build.VERSION.RELEASE
        val manufacturer: String = Build.MODEL

        val sdkVersionNumber = "642"

        // The environment is stored with toString, so the JSON holds its string form and not a
        // nested object.
        payload = JSONObject(
            mapOf(
                "buildIdentifier" to gvDeviceType,
                "deviceId" to deviceTypeRef,
                "osVersion" to osVersion,
                "platform" to "android",
                "deviceType" to io,
                "deviceModelName" to manufacturer,
                "appVersion" to appVersionName,
                "sdkVersion" to "3.10.8",
                "sdkVersionNumber" to sdkVersionNumber,
                "sessionsRecordedOnDevice" to sessionsOnDevice,
                "videosRecordedOnDevice" to videosOnDevice,
                "environment" to environment.toString()
            )
        )
    }
}
