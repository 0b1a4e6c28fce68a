/*
 * Keeps the locals of SessionManager.requestSessionStart across suspension, including the held
 * mutex, the Trigger, the manager reference and three strings. On resume, invokeSuspend saves the
 * value, flags label and calls requestSessionStart again with this object, so the state machine
 * continues from the stored label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class TokenContinuation(
    sessionManager: SessionManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var mutex: zh.a_2? = null
    @JvmField var session: Trigger? = null
    @JvmField var repository: SessionManager? = null
    @JvmField var token: String? = null
    @JvmField var deviceId: String? = null
    @JvmField var userId: String? = null
    @JvmField var label: Int = 0
    @JvmField val sessionManager: SessionManager = sessionManager

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells the suspend function that it is being resumed.
        label = label or Int.MIN_VALUE
        return sessionManager.requestSessionStart(null, this)
    }
}
