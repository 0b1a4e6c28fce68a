/*
 * Base consumer that keeps its single upstream Disposable in an atomic reference. onSubscribe
 * accepts it once and calls the onStart hook, and dispose and isDisposed act on that same
 * reference.
 */
package rx.subscribers;

import java.util.concurrent.atomic.AtomicReference;

import disposables.Disposable;
import disposal.DisposableHelper;
import reactive.SubscriptionObserver;
import streamutil.SubscribeChecks;

public abstract class DisposableSubscriberBase implements SubscriptionObserver, Disposable {
    protected void onStart() {
    }

    @Override
    public final void dispose() {
        DisposableHelper.dispose(this.disposableRef);
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        // onStart runs only when setOnce accepts the disposable, so a rejected subscription does
        // not start it again.
        if (SubscribeChecks.setOnce(this.disposableRef, disposable, getClass())) {
            onStart();
        }
    }

    @Override
    public final boolean isDisposed() {
        return this.disposableRef.get() == DisposableHelper.DISPOSED;
    }

    final AtomicReference disposableRef = new AtomicReference();
}
