package app.session;

import app.async.ResumeHandle;
import app.base.VoidResult;
import app.flow.ValueCollector;

public final class StateUpdateHandler implements ValueCollector {
    public final LifecycleGuard guard;

    public StateUpdateHandler(LifecycleGuard lifecycleGuard) {
        this.guard = lifecycleGuard;
    }

    /**
     * Copies the lifecycle state into the global flag and the guard on every snapshot.
     */
    @Override
    public final Object emit(Object value, ResumeHandle handle) {
        SnapshotState snapshotState = (SnapshotState) value;
        LifecycleGuard lifecycleGuard = this.guard;
        LifecycleState lifecycleState = snapshotState.state;
        // Starting and running enable the flag; stopping keeps the previous value.
        boolean enabled = (lifecycleState instanceof ServiceStarting) || (lifecycleState instanceof RunningState) || (lifecycleState instanceof Stopping) && lifecycleGuard.active;
        GlobalFlags.enabled = enabled;
        lifecycleGuard.active = enabled;
        return VoidResult.INSTANCE;
    }
}
