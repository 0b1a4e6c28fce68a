package app.session;

/**
 * Shared singleton whose toString gives Idle.
 */
public final class IdleState extends LifecycleState {
    public static final IdleState INSTANCE = new IdleState();

    @Override public String toString() { return "Idle"; }
}
