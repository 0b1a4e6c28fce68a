/*
 * Cancel handler that disposes one DisposableHandle when it fires. invoke casts its argument to
 * the cause and delegates to onCancel.
 */
package coroutines;

import core.Unit;

final class DisposeOnCancel extends CancelHandler {
    private final DisposableHandle handle;

    public DisposeOnCancel(DisposableHandle disposableHandle) {
        this.handle = disposableHandle;
    }

    @Override
    public void onCancel(Throwable cause) {
        this.handle.dispose();
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a Throwable or null; anything else fails the cast.
        onCancel((Throwable) obj);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "DisposeOnCancel[" + this.handle + "]";
    }
}
