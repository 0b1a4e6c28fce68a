/*
 * Interposes on a window's Window.Callback, forwarding nearly every call unchanged to the wrapped
 * callback while also tapping touches and focus changes. A touch is recorded through ScreenContext
 * before the app sees it and passed to the gesture tracker afterwards. Each step runs inside its
 * own try, so exceptions from tracking do not change the dispatch result. Focus changes reach the
 * screen-tagging coordinator first, then the app, and a null screen context turns touch tracking
 * off.
 */
package app.session;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.uxcam.screenaction.log.Verbose;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class WindowCallbackWrapper implements Window.Callback {
    /**
     * Null disables touch recording and gesture tracking.
     */
    public final ScreenContext activityData;
    public final ScreenTaggingCoordinator coordinator;
    /**
     * Held weakly so the wrapper does not keep the activity alive; null when no activity was
     * given.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * The callback every forwarded call goes to; the key, menu-item and touch paths return false
     * when it is null.
     */
    public final Window.Callback wrappedCallback;

    /**
     * Generic motion, trackball and key-shortcut events pass through untouched.
     */
    @Override // android.view.Window.Callback
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.wrappedCallback.dispatchGenericMotionEvent(event);
    }

    @Override // android.view.Window.Callback
    public boolean dispatchKeyEvent(KeyEvent event) {
        Window.Callback callback = this.wrappedCallback;
        if (callback != null) {
            return callback.dispatchKeyEvent(event);
        }
        return false;
    }

    @Override // android.view.Window.Callback
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.wrappedCallback.dispatchKeyShortcutEvent(event);
    }

    @Override // android.view.Window.Callback
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.wrappedCallback.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Every argument except activity is stored as given, including null.
     */
    public WindowCallbackWrapper(Window.Callback callback, ScreenContext screenContext, Activity activity, ScreenTaggingCoordinator coordinator) {
        this.wrappedCallback = callback;
        this.activityData = screenContext;
        this.activityRef = activity != null ? new WeakReference<>(activity) : null;
        this.coordinator = coordinator;
    }

    /**
     * Order matters: recording happens before the app handles the event and gesture tracking after
     * it, and the app's result is returned even when tracking throws.
     */
    @Override // android.view.Window.Callback
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (this.activityData != null) {
                ScreenContext.recordTouch(event);
            } else if (event.getAction() == 0) {
                Verbose.debugE(() -> "CRITICAL: UXWindowCallback has null UXCamActivityData despite phase gating. This indicates initialization ordering bug.",
                        Verbose.LogTag.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Window.Callback callback = this.wrappedCallback;
        // Without a wrapped callback the event counts as unhandled.
        boolean dispatchTouchEvent = callback != null ? callback.dispatchTouchEvent(event) : false;
        try {
            if (this.activityData != null) {
                ExecutorService executor = ScreenContext.executor;
                ((GestureTracker) ServiceContainer.getInstance().taskRunner.getValue()).onRawTouch(event);
            }
            return dispatchTouchEvent;
        } catch (Exception e) {
            Verbose.debugE(() -> "Failed to refresh the dispatched touch target: " + e, Verbose.LogTag.DEFAULT);
            return dispatchTouchEvent;
        }
    }

    @Override // android.view.Window.Callback
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.wrappedCallback.dispatchTrackballEvent(event);
    }

    /**
     * Action mode and panel lifecycle calls are forwarded unchanged.
     */
    @Override // android.view.Window.Callback
    public void onActionModeFinished(ActionMode mode) {
        this.wrappedCallback.onActionModeFinished(mode);
    }

    @Override // android.view.Window.Callback
    public void onActionModeStarted(ActionMode mode) {
        this.wrappedCallback.onActionModeStarted(mode);
    }

    @Override // android.view.Window.Callback
    public void onAttachedToWindow() {
        this.wrappedCallback.onAttachedToWindow();
    }

    @Override // android.view.Window.Callback
    public void onContentChanged() {
        this.wrappedCallback.onContentChanged();
    }

    @Override // android.view.Window.Callback
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.wrappedCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override // android.view.Window.Callback
    public View onCreatePanelView(int featureId) {
        return this.wrappedCallback.onCreatePanelView(featureId);
    }

    @Override // android.view.Window.Callback
    public void onDetachedFromWindow() {
        this.wrappedCallback.onDetachedFromWindow();
    }

    @Override // android.view.Window.Callback
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Window.Callback callback = this.wrappedCallback;
        if (callback != null) {
            return callback.onMenuItemSelected(featureId, item);
        }
        return false;
    }

    @Override // android.view.Window.Callback
    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.wrappedCallback.onMenuOpened(featureId, menu);
    }

    @Override // android.view.Window.Callback
    public void onPanelClosed(int featureId, Menu menu) {
        this.wrappedCallback.onPanelClosed(featureId, menu);
    }

    /**
     * Pointer capture changes are not forwarded to the wrapped callback.
     */
    @Override // android.view.Window.Callback
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override // android.view.Window.Callback
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.wrappedCallback.onPreparePanel(featureId, view, menu);
    }

    /**
     * Keyboard shortcut requests are not forwarded, so the wrapped callback adds none.
     */
    @Override // android.view.Window.Callback
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> list, Menu menu, int deviceId) {
    }

    /**
     * Search requests carrying a SearchEvent are refused without consulting the wrapped callback;
     * the no-argument overload is forwarded.
     */
    @Override // android.view.Window.Callback
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    @Override // android.view.Window.Callback
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.wrappedCallback.onWindowAttributesChanged(attrs);
    }

    /**
     * The coordinator is told only while both it and the activity are still available. Its errors
     * are logged, so the app's callback is still called.
     */
    @Override // android.view.Window.Callback
    public void onWindowFocusChanged(boolean hasFocus) {
        WeakReference<Activity> weakReference;
        if (this.coordinator != null && (weakReference = this.activityRef) != null) {
            Activity activity = weakReference.get();
            if (activity != null) {
                try {
                    ((ScreenTaggingCoordinator) this.coordinator).onWindowFocusChanged(activity, hasFocus);
                } catch (Exception e) {
                    Verbose.debugE(() -> e + "Error forwarding window focus change to coordinator",
                            Verbose.LogTag.DEFAULT);
                }
            }
        }
        this.wrappedCallback.onWindowFocusChanged(hasFocus);
    }

    /**
     * Both action-mode overloads pass straight through, so the app decides whether to start one.
     */
    @Override // android.view.Window.Callback
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.wrappedCallback.onWindowStartingActionMode(callback, type);
    }

    @Override // android.view.Window.Callback
    public boolean onSearchRequested() {
        return this.wrappedCallback.onSearchRequested();
    }

    @Override // android.view.Window.Callback
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.wrappedCallback.onWindowStartingActionMode(callback);
    }
}
