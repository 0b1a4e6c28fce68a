/*
 * Keeps the suspended state of SessionLifecycleCoordinator.onBackground: a step label, the last
 * result and an iterator. Each resume stores the result, sets the label's sign bit and calls
 * onBackground again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PendingSessionsContinuation(
    private val owner2: SessionLifecycleCoordinator,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    @JvmField var owner: SessionLifecycleCoordinator? = null
    @JvmField var label: Int = 0
    @JvmField var result: Any? = null
    @JvmField var iterator: Iterator<*>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return owner2.onBackground(0L, this as Continuation<Any>)
    }
}
