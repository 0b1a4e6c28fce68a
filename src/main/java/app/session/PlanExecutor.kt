package app.session

import com.uxcam.screenaction.log.Verbose

internal object PlanExecutor {

    /**
     * Executes a pre-built stop plan for the session it belongs to.
     */
    suspend fun executePlan(
        stopper: SessionStopper,
        plan: StopServiceSignal,
    ): Boolean {
        val sessionId = plan.sessionContext.localSessionId
        // Logs only when both verbose and debug are on; an exception thrown while logging is
        // printed and never stops the plan.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_STOP_EXECUTE_PLAN] Executing pre-built plan ${StopServiceSignal::class.simpleName} for $sessionId",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The session id is taken from the plan's own context, so the plan always runs against the
        // session it was built for.
        return stopper.executeStopPlan(sessionId, plan)
    }

    /**
     * Stops a session, using defaults for the arguments that are left out.
     */
    suspend fun executePlanWithDefaults(
        stopper: SessionStopper,
        sessionContext: SessionContext? = null,
        isManual: Boolean = false,
        crashLog: String = "",
        skipUpload: Boolean = false,
        listener: FlagListener? = null
    ): Boolean {
        // With nothing passed, this stops with a null context, both flags false, an empty crash
        // log and no listener.
        return stopper.stopSession(sessionContext, isManual, crashLog, skipUpload, listener)
    }
}
