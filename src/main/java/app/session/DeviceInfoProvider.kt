/*
 * Builds the init request as one JSON object from device, app, SDK, stored recording counts and
 * environment values. Each group is first filled into its own JSONObject. The groups are then
 * copied key by key into a single flat object beside the app key. So the output holds no nested
 * groups, and a later group would overwrite an earlier key of the same name.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import device.DeviceUtils

import app.session.BackendSessionStore

import org.json.JSONObject

/**
 * Builds the init request payload: device, app, SDK, session-stats and environment
 * fields, plus the app key.
 */
class DeviceInfoProvider(
    private val context: Context,
    private val defaultEnvironmentProvider: DefaultEnvironmentProvider,
    uxConfigRepository: ConfigProvider,
) : RequestBuilder {
    /**
     * Builds the full init JSONObject for [appKey].
     */
    override fun buildInitPayload(appKey: String): JSONObject {
        val init = JSONObject()

        // --- Device fields ------------------------------------------------
        val device = JSONObject()
        device.put("deviceId", DeviceUtils.generateUniqueId(context))
        device.put("deviceModelName", Build.MODEL)
        device.put("deviceType", DeviceUtils.getDeviceType(context))
        device.put("osVersion", Build.VERSION.RELEASE)

        // --- App fields ---------------------------------------------------
        val app = JSONObject()
        // Only the first element of the version pair is sent as appVersion.
        app.put("appVersion", BackendSessionStore.versionInfo(context).first)
        app.put(
            "buildIdentifier",
            BackendSessionStore.buildIdentifier(
                context,
                ServiceContainer.getInstance().screenshotModuleName,
            ),
        )

        // --- SDK fields --------------------------------------------------
        val sdk = JSONObject()
        sdk.put("platform", "android")
        sdk.put("sdkVersion", "3.10.8")
        sdk.put("sdkVersionNumber", 642)

        // --- Session stats fields -----------------------------------------
        val stats = JSONObject()
        // The preferences are opened in private mode. A missing key falls back to 0 through
        // getInt, and a null reference falls back to 0 through the elvis operator, so both counts
        // are always numbers.
        val prefs: SharedPreferences? = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        stats.put("sessionsRecordedOnDevice", prefs?.getInt("recorded_session_count", 0) ?: 0)
        stats.put("videosRecordedOnDevice", prefs?.getInt("recorded_video_count", 0) ?: 0)

        // --- Environment fields -----------------------------------
        val environmentFields = JSONObject()
        environmentFields.put("environment", defaultEnvironmentProvider.defaultEnvironment(context))

        // --- Assemble -----------------------------------------------------
        init.put("appKey", appKey)
        // Example of the flattening: deviceId from the device group becomes a top-level field next
        // to appKey, not a value under a device key.
        for (key in device.keys()) init.put(key, device.get(key))
        for (key in app.keys()) init.put(key, app.get(key))
        for (key in sdk.keys()) init.put(key, sdk.get(key))
        for (key in stats.keys()) init.put(key, stats.get(key))
        for (key in environmentFields.keys()) init.put(key, environmentFields.get(key))

        return init
    }
}
