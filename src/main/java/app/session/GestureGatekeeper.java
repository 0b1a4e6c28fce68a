/*
 * Decides whether a gesture may be handled by checking three things: that a session property store
 * exists, that it reports initialized, and that the lifecycle manager's current state is a
 * RunningState. Each refusal is logged at debug level only when both the verbose and debug flags
 * are on.
 */
package app.session;

import com.uxcam.screenaction.log.Verbose;

public abstract class GestureGatekeeper {
    public static final boolean isGestureAllowed(SessionPropertyStore store) {
        if (store == null) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                // Logging failures are printed and swallowed, so they never change the returned
                // answer.
                try {
                    Verbose.Companion.logInternal("Gesture blocked: session repository unavailable", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            boolean sdkActive = store.initialized.get();
            LifecycleManager manager = LifecycleManager.INSTANCE;
            // Stays false when LifecycleManager.INSTANCE is null, so gestures are refused until
            // the manager exists.
            boolean isRunning = false;
            if (manager != null) {
                if (manager.getState().getValue() instanceof RunningState) {
                    isRunning = true;
                }
            }
            if (!sdkActive || !isRunning) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal("Gesture blocked on gatekeeper: sdkActive=" + sdkActive + " isRunning=" + isRunning, Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            return true;
        }
    }
}
