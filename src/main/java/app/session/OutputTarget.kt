package app.session

import java.io.File

/**
 * A session folder found on disk: its name, the backend session id stored in it ([mimeType], null
 * when none), its kind ([index] 2 with a stored id, else 3) and the folder itself.
 */
class OutputTarget(
    @JvmField val name: String,
    @JvmField val mimeType: String?,
    @JvmField val index: Int,
    @JvmField val file: File?,
)
