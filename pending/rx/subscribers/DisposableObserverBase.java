package rx.subscribers;

import java.util.concurrent.atomic.AtomicReference;

import disposables.Disposable;
import disposal.DisposableHelper;
import reactive.Observer;
import streamutil.SubscribeChecks;

public abstract class DisposableObserverBase implements Observer, Disposable {
    protected void onStart() {
    }

    @Override
    public final void dispose() {
        DisposableHelper.dispose(this.disposableRef);
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        // setOnce accepts only the first disposable, so onStart runs at most once per instance.
        if (SubscribeChecks.setOnce(this.disposableRef, disposable, getClass())) {
            onStart();
        }
    }

    @Override
    public final boolean isDisposed() {
        // Counts as disposed only when the reference holds the DISPOSED sentinel, not merely when
        // it is empty.
        return this.disposableRef.get() == DisposableHelper.DISPOSED;
    }

    final AtomicReference disposableRef = new AtomicReference();
}
