package app.capture

import android.graphics.Bitmap
import android.graphics.Color
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread-safe [Bitmap] pool for the capture pipeline.
 *
 * Bytes of pooled and handed-out bitmaps together never exceed [maxBytes];
 * at most [maxPooledCount] bitmaps are kept for reuse.
 */
class BitmapPool(
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val maxPooledCount: Int = DEFAULT_MAX_POOLED,
) {
    private val lock = ReentrantLock()
    private val available = ArrayDeque<Bitmap>()
    /**
     * This is keyed by reference. It records the bytes charged at hand-out so release() subtracts
     * exactly that amount.
     */
    private val inUse = IdentityHashMap<Bitmap, Long>()
    private var pooledBytes = 0L
    private var inUseBytes = 0L

    /**
     * Obtain a cleared (transparent) ARGB_8888 bitmap of exactly [width]x[height],
     * reusing a pooled one when possible. Returns null for invalid sizes or when
     * the allocation would exceed [maxBytes].
     */
    fun obtain(width: Int, height: Int): Bitmap? = lock.withLock {
        val needed = byteSizeFor(width, height) ?: return@withLock null
        // Reuse needs an exact width, height and config match.
        val index = available.indexOfFirst {
            !it.isRecycled && it.width == width && it.height == height &&
                it.config == Bitmap.Config.ARGB_8888
        }
        if (index >= 0) {
            val bitmap = available.removeAt(index)
            // Moving a bitmap from pooled to in-use leaves the total unchanged, so no budget check
            // is needed.
            pooledBytes -= bitmap.allocationByteCount.toLong()
            inUseBytes += bitmap.allocationByteCount.toLong()
            inUse[bitmap] = bitmap.allocationByteCount.toLong()
            // The bitmap is cleared so the caller never sees the previous user's pixels.
            bitmap.eraseColor(Color.TRANSPARENT)
            return@withLock bitmap
        }
        // Pooled bitmaps are evicted first. If the budget is still exceeded with the pool empty,
        // no allocation happens.
        trimTo(needed)
        if (inUseBytes + pooledBytes + needed > maxBytes) return@withLock null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        inUseBytes += bitmap.allocationByteCount.toLong()
        inUse[bitmap] = bitmap.allocationByteCount.toLong()
        bitmap
    }

    /** Return a bitmap handed out by [obtain]; it is pooled if it fits, otherwise recycled. */
    fun release(bitmap: Bitmap) {
        lock.withLock {
            // Untracked bitmaps are ignored, so a second release of the same bitmap does nothing.
            val tracked = inUse.remove(bitmap) ?: return@withLock
            inUseBytes = (inUseBytes - tracked).coerceAtLeast(0L)
            if (bitmap.isRecycled) return@withLock
            // Oversized bitmaps are recycled, and so is any release when the pool already holds
            // maxPooledCount.
            if (tracked > maxBytes || available.size >= maxPooledCount) {
                bitmap.recycle()
                return@withLock
            }
            // Pool only if it still fits after trimming; otherwise recycle.
            trimTo(tracked)
            if (inUseBytes + pooledBytes + tracked <= maxBytes) {
                available.add(bitmap)
                pooledBytes += tracked
            } else {
                bitmap.recycle()
            }
        }
    }

    private fun trimTo(needed: Long) {
        while (available.isNotEmpty() && inUseBytes + pooledBytes + needed > maxBytes) {
            // The oldest pooled bitmap is evicted first.
            val evicted = available.removeFirst()
            pooledBytes -= evicted.allocationByteCount.toLong()
            evicted.recycle()
        }
    }

    // Returns null for non-positive sizes or when the byte count would overflow.
    private fun byteSizeFor(width: Int, height: Int): Long? {
        if (width <= 0 || height <= 0) return null
        // width*height always fits in a Long. This guards the multiply by BYTES_PER_PIXEL.
        if (width.toLong() * height > Long.MAX_VALUE / BYTES_PER_PIXEL) return null
        return width.toLong() * height * BYTES_PER_PIXEL
    }

    companion object {
        /**
         * This is 48 MiB, or 50 331 648 bytes. A 2160x4096 request takes 35 389 440 of them.
         */
        private const val DEFAULT_MAX_BYTES = 48L shl 20
        private const val DEFAULT_MAX_POOLED = 2
        private const val BYTES_PER_PIXEL = 4 // ARGB_8888
    }
}
