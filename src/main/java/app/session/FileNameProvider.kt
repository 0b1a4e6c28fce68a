package app.session

import java.io.File

/**
 * Where the session files live and how their names are told apart. Every session has its own
 * folder `<root>/<localSessionId>` under the app's files dir, holding the data archive, the raw
 * video (`video.mp4`) and the encrypted video (`video.zip`). Callers pass `true` for the current
 * storage layout, the only one written here.
 */
object FileNameProvider {

    private const val ROOT_DIR = "sessions"
    private const val DATA_FILE = "data.zip"
    private const val RAW_VIDEO_FILE = "video.mp4"
    private const val ENCRYPTED_VIDEO_FILE = "video.zip"
    private const val BUNDLE_FILE = "bundle.zip"

    /**
     * The folder holding one folder per session; throws IllegalStateException when no application
     * context is known yet.
     */
    @JvmStatic
    fun getRootPath(newStorage: Boolean): String {
        val context = checkNotNull(BackendSessionStore.getContext()) {
            "Application context unavailable while resolving the session root"
        }
        return File(context.filesDir, ROOT_DIR).path
    }

    /** The same folder as [getRootPath], or null while no application context is known. */
    @JvmStatic
    fun sessionsDirectory(newStorage: Boolean): String? =
        if (BackendSessionStore.getContext() == null) null else getRootPath(newStorage)

    @JvmStatic
    fun folderPath(sessionId: String, newStorage: Boolean): String =
        File(getRootPath(newStorage), sessionId).path

    /** The name of the raw video inside a session folder (a remux writes it beside its source). */
    @JvmStatic
    fun getVideoFileName(newStorage: Boolean): String = RAW_VIDEO_FILE

    /** The name of the session's data archive inside its folder. */
    @JvmStatic
    fun fileName(newStorage: Boolean): String = DATA_FILE

    /** `data*.zip`, case-insensitively, as the upload's file types tell it. */
    @JvmStatic
    fun isDataFile(name: String): Boolean {
        val lower = name.lowercase()
        return lower.startsWith("data") && lower.endsWith(".zip")
    }

    /** The raw `video*.mp4` or the encrypted `video*.zip`, case-insensitively. */
    @JvmStatic
    fun isVideoFile(name: String): Boolean {
        val lower = name.lowercase()
        return lower.startsWith("video") && (lower.endsWith(".mp4") || lower.endsWith(".zip"))
    }

    @JvmStatic
    fun isBundleFile(name: String): Boolean = name.equals(BUNDLE_FILE, ignoreCase = true)

    /** True when the file is missing or empty: there is no data to use in it. */
    @JvmStatic
    fun hasData(file: File?): Boolean = file == null || !file.exists() || file.length() == 0L

    /**
     * The session folder's data archive, raw video and encrypted video; each is null when it does
     * not exist.
     */
    @JvmStatic
    fun splitArtifacts(folder: File): Triple<File?, File?, File?> {
        fun existing(name: String) = File(folder, name).takeIf { it.exists() }
        return Triple(existing(DATA_FILE), existing(RAW_VIDEO_FILE), existing(ENCRYPTED_VIDEO_FILE))
    }
}
