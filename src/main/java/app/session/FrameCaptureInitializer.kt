/*
 * Registers a ResourcePoolMemoryController with the app's memory-pressure callbacks, at most once
 * while DataFlowLogger.debugEnabled stays true. The flag is checked both before and inside
 * logLock. Registration runs only when the unified_memory_management feature flag is on. A
 * disabled feature flag or a thrown exception leaves debugEnabled false, so a later invoke tries
 * again.
 */
package app.session

import android.app.Application
import app.session.BackendSessionStore
import occlusion.OcclusionManager
import kotlin.concurrent.withLock

object FrameCaptureInitializer : () -> Unit {
    override fun invoke() {
        // The context is read before any flag check, so a missing context makes every call throw,
        // even after setup has completed.
        val appContext = BackendSessionStore.getContext() ?: throw IllegalStateException(
            "Application context unavailable while initializing frame capture"
        )
        val occlusionManager = OcclusionManager.getInstance().getMemoryGuard(appContext)
        if (!DataFlowLogger.debugEnabled) {
            DataFlowLogger.logLock.withLock {
                if (DataFlowLogger.debugEnabled) return@withLock
                val globalFlag = FeatureFlags.isEnabled("unified_memory_management")
                if (!globalFlag) return@withLock
                try {
                    val componentCallbacksHolder = when (val ctx = appContext.applicationContext) {
                        is Application -> getInstance(ctx)
                        else -> MemoryPressureListener.getInstance()
                    }

                    // When the memory guard is null, nothing is registered, yet debugEnabled is
                    // still set below and setup is not retried.
                    occlusionManager?.let {
                        val pressureController = ResourcePoolMemoryController(it)
                        componentCallbacksHolder.listeners.addIfAbsent(pressureController)
                    }
                    DataFlowLogger.debugEnabled = true
                    DataFlowLogger.logDataFlowEvent("Memory management initialized", 1)
                } catch (e: Exception) {
                    DataFlowLogger.logDataFlowEvent("Failed to initialize memory management: ${e.message}", 2)
                }
            }
        }
    }
}
