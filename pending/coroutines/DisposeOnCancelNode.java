/*
 * Job completion node that disposes a handle. JobCancellationKt.attachDisposable registers it
 * through invokeOnCompletion.
 */
package coroutines;

import core.Unit;

public final class DisposeOnCancelNode extends JobNode {
    private final DisposableHandle handle;

    public DisposeOnCancelNode(DisposableHandle disposableHandle) {
        this.handle = disposableHandle;
    }

    @Override
    public Object invoke(Object obj) {
        // The cause is not inspected, so the handle is disposed on any completion, failed or not.
        onCompletionException((Throwable) obj);
        return Unit.INSTANCE;
    }

    @Override
    public void onCompletionException(Throwable cause) {
        this.handle.dispose();
    }
}
