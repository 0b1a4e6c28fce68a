@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendingContinuation(
    @JvmField val scheduler: FrameScheduler,
    completion: Continuation<Any?>
    ) : ContinuationImpl(completion) {

        @JvmField
        var owner: FrameScheduler? = null

        @JvmField
        var pending: ScheduledFrame? = null

        @JvmField
        var result: Any? = null

        @JvmField
        var flags = 0

        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result = result
            // Stores the result and sets the top bit of flags. It then re-enters captureAndEncode
            // with this object so that call resumes from the stored state.
            flags = flags or Int.Companion.MIN_VALUE
            return FrameScheduler.captureAndEncode(scheduler, this)
        }
    }
