/*
 * Provides the work behind JobKt's public functions: creating a job, cancelling the job found in a
 * context, joining, attaching disposables to completion and checking activity. The context-based
 * helpers look up the job under ScrollSnapshot.Key and do nothing when the context holds none.
 * Several functions route back through JobKt, so the two classes call each other.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import continuations.Continuation;
import continuations.CoroutineContext;
import core.Unit;
import intrinsics.SuspensionMarkers;

abstract class JobCancellationKt {
    public static final CancellableJob createJob(ScrollSnapshot scrollSnapshot) {
        return new JobImpl(scrollSnapshot);
    }

    public static CancellableJob createJob$default(ScrollSnapshot scrollSnapshot, int mask, Object marker) {
        // Bit 0 of mask means no parent was passed, so null is used.
        if ((mask & 1) != 0) {
            scrollSnapshot = null;
        }
        return JobKt.Job(scrollSnapshot);
    }

    public static final void cancelJobInContext(CoroutineContext context, CancellationException cancellationException) {
        ScrollSnapshot scrollSnapshot = (ScrollSnapshot) context.get(ScrollSnapshot.Key);
        if (scrollSnapshot != null) {
            scrollSnapshot.cancel(cancellationException);
        }
    }

    public static void cancelJobInContext$default(CoroutineContext context, CancellationException cancellationException, int mask, Object marker) {
        if ((mask & 1) != 0) {
            cancellationException = null;
        }
        // JobKt.cancel calls cancelJobInContext, so this ends in the same context lookup, with an
        // exception that may be null.
        JobKt.cancel(context, cancellationException);
    }

    public static final Object joinJob(ScrollSnapshot scrollSnapshot, Continuation continuation) {
        // The job is started before the wait. start$default with mask 1 applies the start method's
        // default argument.
        ScrollSnapshot.DefaultImpls.start$default(scrollSnapshot, null, 1, null);
        Object result = scrollSnapshot.awaitInternal(continuation);
        // If awaitInternal suspended, the marker is passed up so the caller suspends too.
        // Otherwise the join finished at once and Unit is returned.
        if (result == SuspensionMarkers.getCoroutineSuspended()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public static final DisposableHandle attachDisposable(ScrollSnapshot scrollSnapshot, DisposableHandle disposableHandle) {
        return scrollSnapshot.invokeOnCompletion(new DisposeOnCancelNode(disposableHandle));
    }

    public static final void ensureActive(ScrollSnapshot scrollSnapshot) {
        // An inactive job throws its own cancellation exception, so code calling this stops at the
        // check.
        if (!scrollSnapshot.isActive()) {
            throw scrollSnapshot.getCancellationException();
        }
    }

    public static final void ensureActiveContext(CoroutineContext context) {
        ScrollSnapshot scrollSnapshot = (ScrollSnapshot) context.get(ScrollSnapshot.Key);
        if (scrollSnapshot != null) {
            JobKt.ensureActive(scrollSnapshot);
        }
    }
}
