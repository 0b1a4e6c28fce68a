/*
 * Lazily creates the shared ValidationStats held in ValidationStats.current and returns that one
 * instance to all callers.
 */
package app.session

abstract class SingletonAccess {
    companion object {
        val instance: ValidationStats
            get() {
                val currentInstance = ValidationStats.current
                val cached = currentInstance.get()
                if (cached != null) {
                    return cached
                }
                val fresh = ValidationStats()
                // If another thread set the value first, the compare-and-set fails and that
                // thread's instance is returned, so this newly built one is discarded.
                if (!currentInstance.compareAndSet(null, fresh)) {
                    val raced = currentInstance.get()
                    return raced!!
                }
                return fresh
            }
    }
}
