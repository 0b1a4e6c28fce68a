/*
 * Coroutine that manages thread context around its resumption. The constructor adds the marker
 * element to the context if it is missing. When the outer continuation has no WebViewSource
 * interceptor, it saves the context and captured state as a pair in a ThreadLocal. afterResume
 * restores that saved pair on the current thread. It then resumes the outer continuation with the
 * converted result while the outer context's thread state is applied, restoring that state
 * afterwards unless isUndispatchedReady says otherwise.
 */
package coroutines;

import continuations.Continuation;
import continuations.ContinuationInterceptor;
import continuations.CoroutineContext;
import core.KeyValuePair;
import core.PairFactory;
import core.Unit;
import coroutineinternals.ScopedCoroutine;
import coroutineinternals.ThreadContextState;

public final class UndispatchedCoroutine extends ScopedCoroutine {
    private final ThreadLocal threadLocal = new ThreadLocal();
    private volatile boolean threadLocalIsSet;

    public UndispatchedCoroutine(CoroutineContext context, Continuation continuation) {
        // The marker is added only when absent, so a context that already carries it passes
        // through unchanged.
        super(context.get(ThreadStateMarker.INSTANCE) == null ? context.plus(ThreadStateMarker.INSTANCE) : context, continuation);
        // With a WebViewSource interceptor, nothing is saved and threadLocalIsSet stays false.
        if (continuation.getContext().get(ContinuationInterceptor.KEY) instanceof WebViewSource) {
            return;
        }
        // Without a dispatcher the thread context is captured now and restored after resumption.
        Object state = ThreadContextState.update(context, null);
        // update returns the prior state and restore puts it back at once. The thread is left as
        // it was, and only the saved pair remains for afterResume.
        ThreadContextState.restore(context, state);
        setThreadLocalState(context, state);
    }

    @Override
    protected void afterResume(Object obj) {
        // The pair is read and removed on the resuming thread. A thread that never stored one
        // reads null and skips the restore.
        if (this.threadLocalIsSet) {
            KeyValuePair keyValuePair = (KeyValuePair) this.threadLocal.get();
            if (keyValuePair != null) {
                ThreadContextState.restore((CoroutineContext) keyValuePair.getKey(), keyValuePair.getValue());
            }
            this.threadLocal.remove();
        }
        Object result = CompletionStates.toResult(obj, this.continuation);
        Continuation continuation = this.continuation;
        CoroutineContext context = continuation.getContext();
        UndispatchedCoroutine undispatchedCompletion = null;
        Object oldState = ThreadContextState.update(context, null);
        // NO_ELEMENTS means the context sets no thread state, so no completion lookup or later
        // restore is needed.
        if (oldState != ThreadContextState.NO_ELEMENTS) {
            undispatchedCompletion = CoroutineContextHelpers.updateThreadContext(continuation, context, oldState);
        }
        try {
            this.continuation.resumeWith(result);
            Unit unit = Unit.INSTANCE;
        } finally {
            // The restore is skipped only when an UndispatchedCoroutine was found and its
            // isUndispatchedReady returned false.
            if (undispatchedCompletion == null || undispatchedCompletion.isUndispatchedReady()) {
                ThreadContextState.restore(context, oldState);
            }
        }
    }

    public final boolean isUndispatchedReady() {
        // z is true when a pair was set for this coroutine but this thread's slot is already
        // empty. The slot is cleared either way and the inverse of z is returned. For example,
        // flag set and slot holding a pair gives z false, so the method returns true.
        boolean z = this.threadLocalIsSet && this.threadLocal.get() == null;
        this.threadLocal.remove();
        return !z;
    }

    public final void setThreadLocalState(CoroutineContext context, Object obj) {
        this.threadLocalIsSet = true;
        // The pair is stored per thread, so afterResume finds it only on the thread that saved it.
        this.threadLocal.set(PairFactory.create(context, obj));
    }
}
