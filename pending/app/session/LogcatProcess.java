package app.session;

import android.util.Log;

/**
 * The logcat process LogcatReader runs, kept so that it can be destroyed once the read ends.
 */
public final class LogcatProcess {
    public Process process;

    /** Called last after every read, whether it completed or failed. */
    public static void finish() {
        Log.d("LogcatProcess", "logcat read finished");
    }
}
