/*
 * Base RxJava Observer that keeps its single upstream Disposable in an atomic reference.
 * onSubscribe accepts it once and calls the onStart hook, and dispose and isDisposed act on that
 * same reference.
 */
package rx.subscribers;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.Observer;
import io.reactivex.internal.util.EndConsumerHelper;

public abstract class DisposableObserverBase implements Observer, Disposable {
    protected void onStart() {
    }

    @Override
    public final void dispose() {
        DisposableHelper.dispose(this.disposableRef);
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        // EndConsumerHelper.setOnce rejects a second upstream. It disposes that upstream and
        // reports a protocol violation unless the reference is already disposed, and in that case
        // onStart is skipped.
        if (EndConsumerHelper.setOnce(this.disposableRef, disposable, getClass())) {
            onStart();
        }
    }

    @Override
    public final boolean isDisposed() {
        // Only the DISPOSED sentinel counts. An unset reference reads as not disposed.
        return this.disposableRef.get() == DisposableHelper.DISPOSED;
    }

    final AtomicReference disposableRef = new AtomicReference();
}
