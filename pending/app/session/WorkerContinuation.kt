/*
 * Holds the suspended state of SessionWorker.doWork. On resume it records the result, sets the
 * sign bit of label to flag a resumption, and calls doWork again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import com.uxcam.internals.SessionWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class WorkerContinuation(
    val worker: SessionWorker,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(v: Result<Any?>): Any? {
        this.result = v
        this.label = this.label or Int.MIN_VALUE
        return worker.doWork(this)
    }
}
