package app.session;

import gesture.GestureListener;

/**
 * Single callback that receives the resolved screen action, or null when none is found.
 */
public interface ResultCallback {
    void onResult(GestureListener data);
}
