/*
 * Runs a caller's block and then asks the delegate's listener for occlusion rects, returning the
 * block's value together with the rects. Without a delegate or listener, the block runs without
 * the lock and the list is empty. A mutex keeps each call's block and rect request from
 * interleaving with another call's. Collection runs on dispatcher within timeoutMs, and a timeout
 * or a throwing request gives an empty list.
 */
package app.capture

import com.uxcam.screenshot.screenshotTaker.CrossPlatformDelegate
import com.uxcam.screenshot.screenshotTaker.OcclusionReadyCallback
import com.uxcam.screenshot.screenshotTaker.OcclusionRectRequestListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class OcclusionRectCapturer(
    private val delegateProvider: () -> CrossPlatformDelegate?,
    private val timeoutMs: Long = 750L,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {

    private val mutex = Mutex()

    suspend fun requestRects(block: suspend () -> Any?): Pair<Any?, List<Any?>> {
        val delegate = delegateProvider()
        val listener = delegate?.listener
        if (delegate == null || listener == null) {
            return Pair(block(), emptyList())
        }

        return mutex.withLock {
            val firstValue = block()
            // Only rect collection switches to dispatcher; block runs in the caller's context.
            val rects = withContext(dispatcher) { collectRects(listener) }
            Pair(firstValue, rects)
        }
    }

    private suspend fun collectRects(listener: OcclusionRectRequestListener): List<Any?> {
        return withTimeoutOrNull(timeoutMs) {
            awaitRects(listener)
        } ?: emptyList()
    }

    private suspend fun awaitRects(listener: OcclusionRectRequestListener): List<Any?> =
        suspendCancellableCoroutine { cont ->
            runCatching {
                listener.requestOcclusionRects(object : OcclusionReadyCallback {
                    override fun onRectsReady(rects: List<Any?>) {
                        // The isActive check drops callbacks that arrive after a timeout cancelled
                        // the wait or after an earlier resume.
                        if (cont.isActive) {
                            cont.resume(rects)
                        }
                    }
                })
            }.onFailure {
                if (cont.isActive) {
                    cont.resume(emptyList())
                }
            }
        }
}
