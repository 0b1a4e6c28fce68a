/*
 * Collects the UXCamDebugLog.log file from each session folder under a root, skipping the folder
 * named excludeId.
 */
package app.session

import java.io.File

internal fun listSessionLogs(sessionRoot: File, excludeId: String?): List<File> {
    if (!sessionRoot.exists() || !sessionRoot.isDirectory) return emptyList()
    // Folders without a regular log file are dropped, and a null directory listing gives an empty
    // list.
    return sessionRoot.listFiles { file -> file.isDirectory }
        ?.mapNotNull { folder ->
            val folderName = folder.name
            if (excludeId != null && folderName == excludeId) return@mapNotNull null
            val logFile = File(folder, "UXCamDebugLog.log")
            logFile.takeIf { it.exists() && it.isFile }
        }
        ?: emptyList()
}
