package app.session

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import app.config.ReleaseChannel

/**
 * Tells the app's release channel from how it was built and installed: a debuggable build is ALPHA,
 * an install from Google Play is RELEASE, any other install is BETA. The channel's lower-case name is
 * the environment sent with verification when the config sets none.
 */
class DefaultEnvironmentProvider : EnvironmentProvider {

    fun getBuildStage(context: Context): ReleaseChannel = try {
        when {
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 -> ReleaseChannel.ALPHA
            installerOf(context) == PLAY_STORE -> ReleaseChannel.RELEASE
            else -> ReleaseChannel.BETA
        }
    } catch (e: Exception) {
        ReleaseChannel.UNKNOWN
    }

    fun defaultEnvironment(context: Context): String = getBuildStage(context).name.lowercase()

    @Suppress("DEPRECATION")
    private fun installerOf(context: Context): String? {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            pm.getInstallerPackageName(context.packageName)
        }
    }

    private companion object {
        const val PLAY_STORE = "com.android.vending"
    }
}
