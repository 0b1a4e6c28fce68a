/*
 * A shared LifecycleStartResult instance whose string form is AlreadyRunning.
 */
package app.session;

public final class AlreadyRunningState extends LifecycleStartResult {
    public static final AlreadyRunningState INSTANCE = new AlreadyRunningState();

    @Override
    public final String toString() {
        return "AlreadyRunning";
    }
}
