/*
 * Creates and starts a named HandlerThread for the capture pipeline. Each call makes a new thread.
 */
package capture2

import android.os.HandlerThread

internal object CaptureThreadProvider : () -> HandlerThread {
    override fun invoke(): HandlerThread {
        val handlerThread = HandlerThread("Acme-PixelCopy-Pipeline")
        handlerThread.start()
        return handlerThread
    }
}
