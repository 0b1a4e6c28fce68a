/*
 * Wraps an Observer so that calls from several threads reach it one at a time. The emitting flag,
 * guarded by this object's lock, marks that one thread is delivering; any thread arriving
 * meanwhile appends its notification to queue. The delivering thread drains that queue after its
 * own onNext. done stops further events once a terminal signal is accepted, and delayErrors
 * decides whether a queued error waits behind earlier items or goes first.
 */
package rx.subscribers;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Observer;
import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.internal.util.NotificationLite;

public final class SerializedObserver implements Observer, Disposable {
    public SerializedObserver(Observer downstream) {
        this(downstream, false);
    }

    // Replays queued notifications outside the lock until the queue is empty or a terminal event was delivered.
    void drainQueue() {
        AppendOnlyLinkedArrayList queue;
        do {
            synchronized (this) {
                queue = this.queue;
                // With nothing queued, emitting is cleared under the lock, so the next caller
                // delivers directly instead of queueing.
                if (queue == null) {
                    this.emitting = false;
                    return;
                }
                // The queue is detached under the lock and replayed outside it, so notifications
                // arriving meanwhile start a fresh queue.
                this.queue = null;
            }
        } while (!queue.accept(this.downstream));
    }

    @Override
    public void onComplete() {
        // An unsynchronized check of the volatile flag avoids the lock after termination. It is
        // repeated under the lock because another thread may finish in between.
        if (this.done) {
            return;
        }
        synchronized (this) {
            if (this.done) {
                return;
            }
            // Another thread is emitting, so the completion is queued for that thread to deliver.
            // done is set here so later events are dropped.
            if (this.emitting) {
                this.done = true;
                AppendOnlyLinkedArrayList queue = this.queue;
                if (queue == null) {
                    queue = new AppendOnlyLinkedArrayList(4);
                    this.queue = queue;
                }
                queue.add(NotificationLite.complete());
                return;
            }
            this.done = true;
            // emitting is set too, so a racing onNext queues its item instead of delivering
            // alongside this completion.
            this.emitting = true;
        }
        this.downstream.onComplete();
    }

    @Override
    public void onError(Throwable th) {
        boolean alreadyDone;
        // An error after termination goes to RxJavaPlugins.onError rather than being dropped.
        if (this.done) {
            RxJavaPlugins.onError(th);
            return;
        }
        synchronized (this) {
            if (this.done) {
                alreadyDone = true;
            } else if (this.emitting) {
                this.done = true;
                AppendOnlyLinkedArrayList queue = this.queue;
                if (queue == null) {
                    queue = new AppendOnlyLinkedArrayList(4);
                    this.queue = queue;
                }
                Object notification = NotificationLite.error(th);
                // With delayErrors, the error waits behind queued items. Otherwise setFirst stores
                // it in the first slot, replacing that entry, so the drain delivers the error
                // before any other queued item and then stops.
                if (this.delayErrors) {
                    queue.add(notification);
                } else {
                    queue.setFirst(notification);
                }
                return;
            } else {
                this.done = true;
                this.emitting = true;
                alreadyDone = false;
            }
        }
        // A second error that raced past the first check is still reported to RxJavaPlugins.
        if (alreadyDone) {
            RxJavaPlugins.onError(th);
        } else {
            this.downstream.onError(th);
        }
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // validate accepts only the first upstream. A later one is disposed and reported, and the
        // original stays in place.
        if (DisposableHelper.validate(this.upstream, disposable)) {
            this.upstream = disposable;
            // Downstream receives this wrapper, so its dispose and isDisposed calls reach the
            // upstream.
            this.downstream.onSubscribe(this);
        }
    }

    @Override
    public void dispose() {
        this.upstream.dispose();
    }

    @Override
    public void onNext(Object obj) {
        if (this.done) {
            return;
        }
        if (obj == null) {
            // A null item disposes upstream and is turned into an error, because null values are
            // not allowed.
            this.upstream.dispose();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }
        synchronized (this) {
            if (this.done) {
                return;
            }
            // Another thread is delivering, so the item is queued for that thread instead of
            // calling downstream concurrently.
            if (this.emitting) {
                AppendOnlyLinkedArrayList queue = this.queue;
                if (queue == null) {
                    queue = new AppendOnlyLinkedArrayList(4);
                    this.queue = queue;
                }
                queue.add(NotificationLite.next(obj));
                return;
            }
            this.emitting = true;
        }
        this.downstream.onNext(obj);
        // Delivers anything other threads queued while this onNext ran. drainQueue clears emitting
        // once the queue is empty.
        drainQueue();
    }

    @Override
    public boolean isDisposed() {
        return this.upstream.isDisposed();
    }

    final Observer downstream;
    /**
     * When true, an error queued during emission is delivered after the items already queued.
     */
    final boolean delayErrors;
    /**
     * Read and written only inside blocks synchronized on this object.
     */
    boolean emitting;
    /**
     * Created on first contention with capacity 4, and set back to null each time drainQueue takes
     * it.
     */
    AppendOnlyLinkedArrayList queue;
    Disposable upstream;
    /**
     * volatile, so the unsynchronized early checks see a terminal state that another thread set
     * under the lock.
     */
    volatile boolean done;

    public SerializedObserver(Observer downstream, boolean delayErrors) {
        this.downstream = downstream;
        this.delayErrors = delayErrors;
    }
}
