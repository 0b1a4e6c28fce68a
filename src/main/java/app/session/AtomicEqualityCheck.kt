/*
 * Reports whether the shared container's endTime counter currently equals its position counter.
 */
package app.session

// Lambda for atomic equality check
internal class AtomicEqualityCheck(private val owner: ScreenshotManager) : () -> Boolean {
    override fun invoke(): Boolean {
        return ServiceContainer.getInstance().defaults.value.let { counters ->
            counters.endTime.get() == counters.position.get()
        }
    }
}
