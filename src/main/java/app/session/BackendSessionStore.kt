package app.session

import android.app.Activity
import android.content.Context
import java.io.File
import java.lang.ref.WeakReference

/**
 * Process-wide access to the application context and the activity in front. The context is set
 * at app start (AppLaunchContentProvider calls init), the activity on each resume.
 */
object BackendSessionStore {
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    /** A null context is ignored, so a later init can still set it. */
    @JvmStatic
    fun init(context: Context?) {
        if (context != null) appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context? = appContext

    @JvmStatic
    fun registerActivity(activity: Activity) {
        activityRef = WeakReference(activity)
        if (appContext == null) init(activity)
    }

    @JvmStatic
    fun currentActivity(): Activity? = activityRef?.get()

    /** The activity in front, else the application context. */
    @JvmStatic
    fun currentContext(): Context? = currentActivity() ?: appContext

    /**
     * The backend session id recorded in a session folder's upload manifest; null when the folder
     * has no manifest or the manifest has no id.
     */
    @JvmStatic
    fun readBackendSessionId(sessionFolder: File): String? =
        ManifestStore.readManifest(File(sessionFolder, "upload_manifest.json"))?.backendSessionId

    /** Deletes a file, or a folder with everything in it; false when something could not be deleted. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()
    /**
     * The build identifier the verify request sends: [moduleName] when one is set (the container's
     * screenshotModuleName), else the app's package name.
     */
    @JvmStatic
    fun buildIdentifier(context: Context, moduleName: String?): String =
        moduleName?.takeIf { it.isNotEmpty() } ?: context.packageName

    /** The app's label as the launcher shows it. */
    @JvmStatic
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /** The app's version name and version code; ("", 0) when the package can't be read. */
    @JvmStatic
    fun versionInfo(context: Context): Pair<String, Long> = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        Pair(info.versionName ?: "", info.longVersionCode)
    } catch (e: Exception) {
        Pair("", 0L)
    }
}
