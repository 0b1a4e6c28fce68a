/*
 * Adds nothing to Android's ActivityLifecycleCallbacks; implementers receive its activity
 * lifecycle callbacks.
 */
package app.session;

import android.app.Application;

public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
