/*
 * Carries the locals of SessionStopper.stopSession across suspension, including a held mutex, two
 * flags, an endpoint string, a payload, a FlagListener and the stopper reference. On resume,
 * invokeSuspend keeps the resumed value, flags label and re-enters stopSession with this object as
 * its continuation, so the saved fields carry the work forward.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class UploadContinuation2(
    sessionStopper: SessionStopper,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var payload: Any? = null
    @JvmField var label: Int = 0
    @JvmField var endpoint: String? = null
    @JvmField var flagA: Boolean = false
    @JvmField var mutex: zh.a_2? = null
    @JvmField var flagB: Boolean = false
    @JvmField var pendingUploader: SessionStopper? = null
    @JvmField var request: FlagListener? = null
    @JvmField val sessionStopper: SessionStopper = sessionStopper

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells the suspend function that it is being resumed.
        label = label or Int.MIN_VALUE
        return sessionStopper.stopSession(null, false, null, false, null, this)
    }
}
