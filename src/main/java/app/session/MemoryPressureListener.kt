/*
 * Receives Android memory callbacks and asks every registered ResourcePoolMemoryController to
 * release its FrameCaptureSession pool. It logs a warning before each release and another if the
 * release throws. getInstance provides a single process-wide instance.
 */
package app.session

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import java.util.concurrent.CopyOnWriteArrayList

internal class MemoryPressureListener : ComponentCallbacks2 {

    val listeners = CopyOnWriteArrayList<ResourcePoolMemoryController>()


    override fun onLowMemory() {
        listeners.forEach { listener ->
            ResourcePoolMemoryController.reportError("Releasing pooled resources due to low memory")
            // Catching per listener lets the remaining pools still be released when one fails.
            try {
                listener.resourcePoolManager.release()
            } catch (t: Exception) {
                ResourcePoolMemoryController.reportError("Resource pool release failed: ${t.message}")
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        listeners.forEach { listener ->
            when (level) {
                // Only these five trim levels trigger a release; any other level does nothing.
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
                ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                    ResourcePoolMemoryController.reportError("Releasing pooled resources due to trim level=$level")
                    try {
                        listener.resourcePoolManager.release()
                    } catch (t: Exception) {
                        ResourcePoolMemoryController.reportError("Resource pool release failed: ${t.message}")
                    }
                }

            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) { }

    companion object {

        @Volatile
        @JvmField
        internal var instance: MemoryPressureListener? = null

        internal fun getInstance(): MemoryPressureListener {
            // The volatile read skips synchronization once the instance is set. The second check
            // inside the lock stops two threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: MemoryPressureListener().also {
                    instance = it
                }
            }
        }
    }
}
