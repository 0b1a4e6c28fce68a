package app.session

// Lambda for checking whether recording start still has to wait
internal object RecordingStateCheck : () -> Boolean {
    override fun invoke(): Boolean {
        val initManager = ServiceContainer.getInstance().getLifecycleManager()

        // true means recording must keep waiting; any state not listed returns false and recording
        // proceeds.
        return when (initManager.stateFlow.value) {
            is VerifyingSession,
            is InitializingState -> true // Still waiting for gate or app start

            is ServiceStarting -> {
                // If we are starting but haven't formed a session object yet, wait.
                // If we HAVE an active manager (resuming), proceed.
                !initManager.hasActiveSession()
            }

            else -> false
        }
    }
}
