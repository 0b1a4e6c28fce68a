/*
 * Resolves the local session id for whichever state subclass this is, testing verifying,
 * initializing, service-starting, running and stopping states in that order; any other subclass
 * yields null.
 */
package app.session;

public abstract class NamedElement {
    public final String getName() {
        if (this instanceof VerifyingSession) {
            return ((VerifyingSession) this).getLocalSessionId();
        }
        if (this instanceof InitializingState) {
            return ((InitializingState) this).session.getLocalSessionId();
        }
        if (this instanceof ServiceStarting) {
            return ((ServiceStarting) this).getSession().getLocalSessionId();
        }
        if (this instanceof RunningState) {
            return ((RunningState) this).getSession().getLocalSessionId();
        }
        // Stopping supplies its own id directly instead of reading it from a session object.
        if (this instanceof Stopping) {
            return ((Stopping) this).getStoppingSessionId();
        }
        return null;
    }
}
