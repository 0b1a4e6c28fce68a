/*
 * Base class for a coroutine that is both a job and the continuation that receives its body's
 * result. The constructor can link to a parent job taken from the context, then stores the context
 * with this coroutine added. resumeWith converts the result into a completion state.
 * onCompletionInternal splits the final state: a failure wrapper goes to onCancelled and any other
 * value goes to onCompleted. Subclasses change behavior by overriding those hooks and afterResume.
 */
package coroutines;

import continuations.Continuation;
import continuations.CoroutineContext;
import functions.Function2;

public abstract class AbstractCoroutine extends JobSupport implements Continuation, CoroutineScope {
    private final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext context, boolean initParent, boolean active) {
        super(active);
        if (initParent) {
            // The parent is whatever element the context holds under ScrollSnapshot.Key, and this
            // runs only when initParent is true.
            initParentJob((ScrollSnapshot) context.get(ScrollSnapshot.Key));
        }
        // The stored context is the given one plus this coroutine, and both getContext and
        // getCoroutineContext return it.
        this.context = context.plus(this);
    }

    @Override
    protected String cancellationMessage() {
        return DebugStrings.classSimpleName(this) + " was cancelled";
    }

    protected void afterResume(Object obj) {
        afterCompletion(obj);
    }

    protected void onCancelled(Throwable th, boolean z) {
    }

    protected void onCompleted(Object value) {
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }

    public final void startOn(Telemetry2 telemetry2, Object obj, Function2 function2) {
        telemetry2.start(function2, obj, this);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    public final void onCancelling(Throwable th) {
        Exceptions.handleOnCancellation(this.context, th);
    }

    @Override
    public String nameString() {
        String coroutineName = CoroutineContextHelpers.coroutineName(this.context);
        if (coroutineName == null) {
            return super.nameString();
        }
        // For a context name loader and a base string X, this returns "loader":X. With no name,
        // only the base string is returned.
        return "\"" + coroutineName + "\":" + super.nameString();
    }

    @Override
    protected final void onCompletionInternal(Object obj) {
        // DefaultScriptApi carries a failure cause and whether it was handled. Any other state
        // counts as a normal result.
        if (obj instanceof DefaultScriptApi) {
            DefaultScriptApi defaultScriptApi = (DefaultScriptApi) obj;
            onCancelled(defaultScriptApi.cause, defaultScriptApi.isHandled());
        } else {
            onCompleted(obj);
        }
    }

    @Override
    public final void resumeWith(Object result) {
        // A failed result becomes a DefaultScriptApi holding its exception. Because no callback is
        // given, a success value passes through unwrapped.
        Object state = makeCompletingOnce$kotlinx_coroutines_core(CompletionStates.toResultWithHandler(result, null));
        // UNDECIDED means no final state came back, so afterResume is skipped.
        if (state == ResolutionResult.UNDECIDED) {
            return;
        }
        afterResume(state);
    }
}
