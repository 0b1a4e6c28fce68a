/*
 * Disposes by cancelling the wrapped Future.
 */
package coroutines;

import java.util.concurrent.Future;

final class FutureDisposableHandle implements DisposableHandle {
    private final Future future;

    public FutureDisposableHandle(Future future) {
        this.future = future;
    }

    @Override
    public void dispose() {
        // Passing false means a task that is already running is not interrupted.
        this.future.cancel(false);
    }

    public String toString() {
        return "DisposableFutureHandle[" + this.future + "]";
    }
}
