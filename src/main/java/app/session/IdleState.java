/*
 * Provides a shared instance of a Trigger subclass that adds no members.
 */
package app.session;

public final class IdleState extends Trigger {
    public static final IdleState INSTANCE = new IdleState();
}
