package app.session

/** SessionLifecycleCoordinator's choice for a start request: run it now, keep it, or drop it. */
internal enum class StartDecision { EXECUTE, DEFER, REJECT }
