/*
 * Keeps at most maxEntries snapshots, one per WebView id, each stamped with uptime when it is
 * stored. storeSnapshot evicts the oldest entry when a new id would exceed the cap. Readers treat
 * entries older than ttlMillis as gone: get deletes them, while getSnapshots and hasLiveEntries
 * only skip them.
 */
package app.privacy

import android.os.SystemClock

import capture.ComposeGroup
import capture.MarkerSource

import com.uxcam.screenaction.log.Verbose

import java.util.concurrent.ConcurrentHashMap

internal class WebViewSnapshotCache(
    private val ttlMillis: Long,
    private val maxEntries: Int
) : MarkerSource {
    private val entries = ConcurrentHashMap<Int, CachedEntry>()

    data class CachedEntry(
        val snapshot: ComposeGroup,
        val timestamp: Long = SystemClock.uptimeMillis()
    )

    override fun storeSnapshot(webViewId: Int, snapshot: ComposeGroup) {
        // Overwriting an existing id never evicts. With maxEntries 3 and three ids stored, only a
        // fourth id drops the entry with the smallest timestamp.
        if (entries.size >= maxEntries && !entries.containsKey(webViewId)) {
            // --- 🔑 Get oldest entry ---
            val oldest: MutableMap.MutableEntry<Int, CachedEntry>? =
                entries.entries.minByOrNull { it.value.timestamp }
            if (oldest != null) {
                logDebug {
                    "UXCam-WebViewCache Cache full, evicting WebView ${oldest.key}"
                }

                entries.remove(oldest.key)
            }
        }

        // A fresh CachedEntry restamps the time, so storing an id again renews its lifetime.
        entries[webViewId] = CachedEntry(snapshot)
        logDebug {
            "UXCam-WebViewCache Cached snapshot for WebView $webViewId (${snapshot.rects.size} rects)"
        }
    }

    override fun getSnapshots(): List<ComposeGroup> {
        val now = SystemClock.uptimeMillis()
        return entries.values
            .filter { now - it.timestamp <= ttlMillis }
            .map { it.snapshot }
    }

    override fun get(webViewId: Int): ComposeGroup? {
        val entry = entries[webViewId] ?: return null
        val age = SystemClock.uptimeMillis() - entry.timestamp
        if (age > ttlMillis) {
            logDebug {
                "UXCam-WebViewCache Cache entry for WebView $webViewId expired (age: ${age}ms, ttl: ${ttlMillis}ms)"
            }
            entries.remove(webViewId)
            return null
        }
        logDebug {
            "UXCam-WebViewCache Cache hit for WebView $webViewId (age: ${age}ms)"
        }
        return entry.snapshot
    }

    fun hasLiveEntries(): Boolean {
        if (entries.isEmpty()) return false // fast exit
        val now = SystemClock.uptimeMillis()

        return entries.values.any { now - it.timestamp <= ttlMillis }
    }

    fun invalidateAll() {
        val count = entries.size
        entries.clear()
        logDebug {
            "UXCam-WebViewCache Invalidated all cache entries ($count entries)"
        }
    }

    // Builds and logs the message only when verbose debug logging is enabled
    private inline fun logDebug(message: () -> String) {
        val tag = Verbose.LogTag.DEFAULT
        // The message lambda runs only when both flags are set, and any exception from building or
        // logging the message is printed rather than thrown to the caller.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.Companion.logInternal(message(), Verbose.LogLevel.DEBUG, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object
}
