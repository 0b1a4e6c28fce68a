/*
 * Lets CancelGateway.handleCancelResult resume after suspending: on resume, invokeSuspend stores
 * the raw outcome and calls handleCancelResult again with this object as its continuation. The
 * public fields are shared state that handleCancelResult reads and writes across resumptions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendContinuation4(
    @JvmField val `$completion`: CancelGateway,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField var startTime: Long = 0

    @JvmField var sessionHolder: CancelGateway? = null

    @JvmField var timeline: Batch? = null

    @JvmField var pendingValue: Any? = null

    @JvmField var configuration: CancelReason? = null

    @JvmField var result: Any? = null

    @JvmField var labelBits: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        // Stores the raw result; failures are rethrown by the resumed function.
        result = p0.value
        // The sign bit is ORed in and the lower bits are left unchanged, for handleCancelResult to
        // read back.
        labelBits = labelBits or Int.MIN_VALUE
        return `$completion`.handleCancelResult(null, null, null, 0L, this)
    }
}
