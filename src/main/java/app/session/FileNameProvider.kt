package app.session

import java.io.File

/**
 * Where the SDK keeps its files: each session has a folder `<sessions directory>/<localSessionId>`
 * holding its upload manifest and artifacts.
 */
object FileNameProvider {
    /**
     * The sessions directory under the app's files folder, made when [create] is set; null while
     * the SDK has no application context.
     */
    @JvmStatic
    fun baseDirectory(create: Boolean): String? {
        val context = BackendSessionStore.getContext() ?: return null
        val dir = File(context.filesDir, "sessions")
        if (create) dir.mkdirs()
        return dir.absolutePath
    }

    /** A session's data file: its name starts with "data". */
    @JvmStatic
    fun isDataFile(name: String): Boolean = name.startsWith("data")

    /** A session's video file: its name starts with "video". */
    @JvmStatic
    fun isVideoFile(name: String): Boolean = name.startsWith("video")
}
