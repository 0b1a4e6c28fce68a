/*
 * Measures time to interactive: when the activity's window gains focus, the time since startTime
 * is stored in the tracker's start info under the tracker's lock, and the listener then
 * unregisters itself.
 */
package app.session;

import android.app.Activity;
import android.view.ViewTreeObserver;


import java.util.concurrent.locks.Lock;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final long startTime;
    public final AppStartTracker tracker;
    public final Activity activity;

    public WindowFocusListener(long startTime, AppStartTracker appStartTracker, Activity activity) {
        this.startTime = startTime;
        this.tracker = appStartTracker;
        this.activity = activity;
    }

    @Override // android.view.ViewTreeObserver.OnWindowFocusChangeListener
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            long elapsed = System.currentTimeMillis() - this.startTime;
            AppStartTracker appStartTracker = this.tracker;
            Lock lock = appStartTracker.lock;
            lock.lock();
            try {
                // Clamped at zero so a clock set backwards stores 0 instead of a negative
                // duration; a start of 1000 and a current time of 1450 give 450.
                appStartTracker.startInfo.setTimeToInteractive(Math.max(elapsed, 0L));
            } finally {
                lock.unlock();
            }
            // Unregistering here means only the first focus gain is counted.
            this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
    }
}
