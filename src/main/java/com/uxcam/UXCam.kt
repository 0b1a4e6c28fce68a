package com.uxcam

import app.session.FileNameProvider
import java.io.File

/** The SDK's public entry; only what the SDK itself calls is here. */
object UXCam {
    /** How many recorded sessions wait on disk for upload; 0 when storage can't be read. */
    @JvmStatic
    fun pendingUploads(): Int = runCatching {
        File(FileNameProvider.getRootPath(true)).listFiles { f -> f.isDirectory }?.size ?: 0
    }.getOrDefault(0)
}
