/*
 * Describes the host app and SDK; the four-argument constructor supplies a fixed SDK version
 * string and number instead of taking them.
 */
package app.session

data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val buildIdentifier: String?,
    val sdkVersion: String,
    val sdkVersionNumber: Int,
    val frameworkType: String?
) {
    constructor(
        packageName: String,
        appVersion: String,
        buildIdentifier: String?,
        frameworkType: String?
    ) : this(packageName, appVersion, buildIdentifier, "3.10.8", 642, frameworkType)
}
