/*
 * Holds the suspended state of TimedDelayer.cancelVerifiedSession. On resume it stores the result,
 * sets the sign bit of label to mark a resumption, and calls that method again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendContinuation3 (
    val worker: TimedDelayer,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var delayer: TimedDelayer? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return worker.cancelVerifiedSession(null, null, null, this)
    }
}
