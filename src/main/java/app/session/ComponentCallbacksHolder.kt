/*
 * Lazily creates the shared MemoryPressureListener and registers it with the application only when
 * it is first created.
 */
package app.session

import android.app.Application

internal fun getInstance(app: Application): MemoryPressureListener {
    var l = MemoryPressureListener.instance
    if (l == null) {
        l = MemoryPressureListener()
        MemoryPressureListener.instance = l
        app.registerComponentCallbacks(l)
    }
    return l
}
