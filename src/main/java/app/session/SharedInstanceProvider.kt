/*
 * Returns the single shared ScreenVideoControllerProvider, creating it without locks on first use.
 */
package app.session

internal fun getShared(): ScreenVideoControllerProvider {
    var instance = ScreenVideoControllerProvider.consistentInstance.get()
    if (instance == null) {
        instance = ScreenVideoControllerProvider()
        // If another thread set the instance first, its instance is returned and this one is
        // discarded.
        if (!ScreenVideoControllerProvider.consistentInstance.compareAndSet(null, instance)) {
            instance = ScreenVideoControllerProvider.consistentInstance.get()
        }
    }
    return instance!!
}
