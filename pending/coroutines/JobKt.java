/*
 * Public entry points for jobs, most of which forward to JobCancellationKt and FutureHandlersKt.
 * ensureActive is implemented here directly, both for a job and for the job found in a context.
 */
package coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import continuations.Continuation;
import continuations.CoroutineContext;

public abstract class JobKt {
    public static final CancellableJob Job(ScrollSnapshot scrollSnapshot) {
        return JobCancellationKt.createJob(scrollSnapshot);
    }

    /**
     * Mask and marker are passed on unchanged, and JobCancellationKt.createJob$default reads bit 0
     * of the mask.
     */
    public static CancellableJob Job$default(ScrollSnapshot scrollSnapshot, int mask, Object marker) {
        return JobCancellationKt.createJob$default(scrollSnapshot, mask, marker);
    }

    public static final void cancel(CoroutineContext context, CancellationException cancellationException) {
        JobCancellationKt.cancelJobInContext(context, cancellationException);
    }

    public static void cancel$default(CoroutineContext context, CancellationException cancellationException, int mask, Object marker) {
        JobCancellationKt.cancelJobInContext$default(context, cancellationException, mask, marker);
    }

    /**
     * Cancels the job, then delegates to joinJob, which starts the job before waiting on it.
     */
    public static final Object cancelAndJoin(ScrollSnapshot scrollSnapshot, Continuation continuation) {
        scrollSnapshot.cancel(null);
        return JobCancellationKt.joinJob(scrollSnapshot, continuation);
    }

    public static final void disposeOnCompletion(CompletionList completionList, Future future) {
        // The future's disposal node is appended to the list, not run now.
        FutureHandlersKt.disposeOnCompletion(completionList, future);
    }

    public static final DisposableHandle attachDisposable(ScrollSnapshot scrollSnapshot, DisposableHandle disposableHandle) {
        // Returns the registration handle from invokeOnCompletion, not the handle passed in.
        return JobCancellationKt.attachDisposable(scrollSnapshot, disposableHandle);
    }

    public static final void ensureActive(ScrollSnapshot scrollSnapshot) {
        if (!scrollSnapshot.isActive()) {
            throw scrollSnapshot.getCancellationException();
        }
    }

    public static final void ensureActive(CoroutineContext context) {
        // A context with no job skips the check, so such a context never leads to the cancellation
        // throw.
        ScrollSnapshot scrollSnapshot = (ScrollSnapshot) context.get(ScrollSnapshot.Key);
        if (scrollSnapshot != null) {
            ensureActive(scrollSnapshot);
        }
    }
}
