package app.capture

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color

/**
 * Keeps bitmaps given back by putBitmap for reuse by getBitmap: at most [maxCount] of them and
 * [maxSizeBytes] in all, the oldest evicted first. Registered as ComponentCallbacks, it empties on
 * low memory.
 */
class BandBitmapPool(
    private val maxSizeBytes: Long,
    private val telemetry: CaptureReporter,
    private val maxCount: Int
) : ComponentCallbacks {
    private val pooled = ArrayDeque<Bitmap>()
    private var pooledBytes = 0L

    /**
     * A pooled bitmap of exactly this size and config, cleared, or else a new one.
     */
    fun getBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        synchronized(this) {
            val index = pooled.indexOfFirst {
                !it.isRecycled && it.width == width && it.height == height && it.config == config
            }
            if (index >= 0) {
                val bitmap = pooled.removeAt(index)
                pooledBytes -= bitmap.allocationByteCount.toLong()
                bitmap.eraseColor(Color.TRANSPARENT)
                return bitmap
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, config)
        telemetry.recordAllocation(width, bitmap.allocationByteCount.toLong())
        return bitmap
    }

    /**
     * Pools the bitmap if it fits the budget, else recycles it.
     */
    fun putBitmap(bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        val bytes = bitmap.allocationByteCount.toLong()
        synchronized(this) {
            if (bytes <= maxSizeBytes && maxCount > 0) {
                while (pooled.isNotEmpty() && (pooled.size >= maxCount || pooledBytes + bytes > maxSizeBytes)) {
                    val evicted = pooled.removeFirst()
                    pooledBytes -= evicted.allocationByteCount.toLong()
                    evicted.recycle()
                }
                pooled.addLast(bitmap)
                pooledBytes += bytes
                return
            }
        }
        bitmap.recycle()
    }

    fun clearCache() {
        synchronized(this) {
            pooled.forEach { it.recycle() }
            pooled.clear()
            pooledBytes = 0L
        }
    }

    override fun onLowMemory() {
        clearCache()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
