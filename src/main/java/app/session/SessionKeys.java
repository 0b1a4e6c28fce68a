/*
 * Reads the name from the lifecycle manager's current state, and compares strings without failing
 * on a null receiver.
 */
package app.session;

public abstract class SessionKeys {

    public static String getApiKey() {
        LifecycleManager instance = LifecycleManager.getInstance();
        if (instance == null) {
            return null;
        }
        String n = ((LifecycleState) instance.getState().getValue()).getName();
        // An empty name becomes null, so callers get either null or text.
        return n == null || n.isEmpty() ? null : n;
    }

    public static boolean equalsSafe(String s, String other) {
        return s != null && s.equals(other);
    }

}
