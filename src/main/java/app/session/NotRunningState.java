/*
 * A shared AbstractBoxBase instance with no state, printed as NotRunning.
 */
package app.session;

public final class NotRunningState extends AbstractBoxBase {
    public static final NotRunningState INSTANCE = new NotRunningState();

    @Override
    public final String toString() {
        return "NotRunning";
    }
}
