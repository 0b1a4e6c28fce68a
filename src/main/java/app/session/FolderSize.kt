package app.session

import java.io.File

/** Bytes of all files under this folder (0 for none), as the mobile-data quota counts a session. */
internal fun File?.folderSize(): Long =
    this?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
