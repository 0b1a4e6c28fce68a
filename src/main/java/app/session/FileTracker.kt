package app.session

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class FileTracker : Marker3 {
    // Concurrent set of tracked absolute paths
    @JvmField
    val paths: MutableSet<String?> = Collections.newSetFromMap<String?>(ConcurrentHashMap<String?, Boolean?>())

    // Added paths in insertion order, without duplicates
    @JvmField
    val pendingPaths = CopyOnWriteArrayList<String>()

    /**
     * Removes the path from paths only. pendingPaths keeps its entry.
     */
    fun removePath(file: File) {
        paths.remove(file.getAbsolutePath())
    }

    fun addPath(file: File) {
        // Keyed by absolute path, so relative and absolute forms of one file share an entry.
        val p = file.getAbsolutePath()
        paths.add(p)
        // Only add to pending if not already there
        pendingPaths.addIfAbsent(p)
    }

    companion object {
        // Shared instance, created on first use
        val instance: FileTracker by lazy { FileTracker() }
    }
}
