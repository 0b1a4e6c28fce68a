/*
 * Holds the progress of SessionStarter.initializeSession between suspensions: invokeSuspend saves
 * the resumed value in result, marks label, and then re-enters the function with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResumeContinuation2(
    sessionStarter: SessionStarter,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var label: Int = 0
    @JvmField var result: Any? = null
    @JvmField val sessionStarter: SessionStarter = sessionStarter

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells the suspend function that it is being resumed.
        label = label or Int.MIN_VALUE
        // The function is called statically, with this continuation passed in so it can read back
        // label and result.
        return SessionStarter.initializeSession(null, sessionStarter, this)
    }
}
