package app.session

// Lambda for atomic equality check
internal class AtomicEqualityCheck(private val owner: SessionController) : () -> Boolean {
    override fun invoke(): Boolean {
        // Reads endTime then position separately, so the pair is not one snapshot.
        return ServiceContainer.getInstance().getLifecycleContext().let { counters ->
            counters.endTime.get() == counters.position.get()
        }
    }
}
