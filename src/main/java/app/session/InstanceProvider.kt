/*
 * Lazily creates one shared CrossFeatureBridge in a static reference. Concurrent first callers
 * race through compareAndSet, and each loser returns the instance the winner stored.
 */
package app.session

object InstanceProvider {
    fun getInstance(): CrossFeatureBridge {
        val current = CrossFeatureBridge.instanceRef
        current.get()?.let { return it }
        val bridge = CrossFeatureBridge()
        return if (current.compareAndSet(null, bridge)) bridge else checkNotNull(current.get())
    }
}
