package app.session

/**
 * Details of the device the SDK runs on. [platform] is always `android`.
 */
data class DeviceInfo(
    val deviceId: String,
    val deviceType: String,
    val deviceModel: String,
    val osVersion: String,
    val platform: String = "android",
    val screenResolution: String?,
    val timezone: String?,
)
