/*
 * Flow collector that turns each lifecycle snapshot into an on/off flag. It writes the flag both
 * to GlobalFlags.enabled and to the guard's active field, which holds the previous value consulted
 * while stopping.
 */
package app.session;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class StateUpdateHandler implements FlowCollector {
    public final LifecycleGuard guard;

    public StateUpdateHandler(LifecycleGuard lifecycleGuard) {
        this.guard = lifecycleGuard;
    }

    @Override
    public final Object emit(Object value, Continuation handle) {
        LifecycleSnapshot snapshotState = (LifecycleSnapshot) value;
        LifecycleGuard lifecycleGuard = this.guard;
        LifecycleState lifecycleState = snapshotState.getState();
        // Starting and running enable the flag; stopping keeps the previous value.
        boolean enabled = (lifecycleState instanceof ServiceStarting) || (lifecycleState instanceof RunningState) || (lifecycleState instanceof Stopping) && lifecycleGuard.active;
        // Starting gives true, a following stopping state stays true, and any other state clears
        // it.
        GlobalFlags.enabled = enabled;
        lifecycleGuard.active = enabled;
        return Unit.INSTANCE;
    }
}
