package app.session;

public abstract class NamedElement {
    public final String getName() {
        if (this instanceof VerifyingSession) {
            return ((VerifyingSession) this).localSessionId;
        }
        if (this instanceof InitializingState) {
            return ((InitializingState) this).sessionContext.localSessionId;
        }
        if (this instanceof ServiceStarting) {
            return ((ServiceStarting) this).session.localSessionId;
        }
        if (this instanceof RunningState) {
            return ((RunningState) this).sessionContext.localSessionId;
        }
        if (this instanceof Stopping) {
            return ((Stopping) this).stoppingSessionId;
        }
        return null;
    }
}
