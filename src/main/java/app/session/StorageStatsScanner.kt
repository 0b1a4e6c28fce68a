package app.session

import android.content.Context
import java.io.File

class StorageStatsScanner(private val core: Context) {

    internal var uploadCount: Int = 0
    internal var crashCount: Int = 0
    internal var legacyCount: Int = 0
    private var lastScanTime: Long = 0L

    fun refreshStorageStats() {
        val currentTime = System.currentTimeMillis()
        // Scans at most once every 30 seconds; calls inside that window keep the previous counts.
        // Because lastScanTime starts at 0, the first call always scans.
        if (currentTime - lastScanTime > 30_000L) { // 30 seconds cache
            // Scan session directories
            val sessDir = File(FileNameProvider.getRootPath(true))
            val sessionFiles = sessDir.walkTopDown()

            var pending = 0
            var crashes = 0
            // walkTopDown also visits the root directory and nested folders. Session data archives
            // count as pending sessions, raw and encrypted videos as pending videos.
            sessionFiles.forEach { file ->
                if (FileNameProvider.isDataFile(file.name)) {
                    pending++
                }
                if (FileNameProvider.isVideoFile(file.name)) {
                    crashes++
                }
            }

            uploadCount = pending
            crashCount = crashes

            legacyCount = listSessionLogs(sessDir, null).size

            // Stamped after the scan ends, so the 30-second window starts when the scan finishes.
            lastScanTime = System.currentTimeMillis()
        }
    }
}
