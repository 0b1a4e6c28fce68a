@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Saves the locals of LifecycleManager.isServiceStarting across suspension, including the mutex and
 * lease it holds.
 */
class LifecycleContinuation2(
    sessionManager: LifecycleManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var mutex: zh.a_2? = null
    @JvmField var session: StartLease? = null
    @JvmField var lifecycleManager: LifecycleManager? = null
    @JvmField var label: Int = 0
    @JvmField val sessionManager: LifecycleManager = sessionManager

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells the suspend function that it is being resumed.
        label = label or Int.MIN_VALUE
        // Passing null and this re-enters isServiceStarting from the saved label.
        return sessionManager.isServiceStarting(null, this)
    }
}
