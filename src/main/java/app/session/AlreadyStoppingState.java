/*
 * Single shared state instance whose toString returns the fixed name AlreadyStopping.
 */
package app.session;

public final class AlreadyStoppingState extends AbstractBoxBase {
    public static final AlreadyStoppingState INSTANCE = new AlreadyStoppingState();

    @Override public String toString() { return "AlreadyStopping"; }
}
