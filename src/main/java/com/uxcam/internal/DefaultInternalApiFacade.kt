package com.uxcam.internal

import gesture.GestureListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's internal API for cross-platform plugins: the root route name a plugin reports, and
 * the screen actions handed on to the listeners plugins register.
 */
class DefaultInternalApiFacade {
    @Volatile
    private var rootRouterName: String? = null

    val screenActionListeners = CopyOnWriteArrayList<(GestureListener) -> Unit>()

    fun setRootRouterName(name: String?) {
        rootRouterName = name
    }

    fun getRootRouterName(): String? = rootRouterName

    fun onScreenAction(action: GestureListener) {
        for (listener in screenActionListeners) listener(action)
    }
}
