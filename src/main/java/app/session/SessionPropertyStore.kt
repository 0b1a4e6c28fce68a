/*
 * Holds the mutable flags, listener list and property map for the current recording session.
 * Session properties are stored only while the lifecycle manager reports a running state. At other
 * times they are dropped and, with verbose logging on, reported at INFO level. Clearing installs a
 * fresh synchronized map rather than emptying the existing one.
 */
package app.session

import android.app.Activity
import android.app.Application
import com.uxcam.datamodel.PropertyMap
import com.uxcam.screenaction.log.Verbose
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SessionPropertyStore(
) {

    @JvmField
    val properties = PropertyMap()

    @JvmField
    val listeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val pendingEvents = ArrayList<WeakReference<Activity>>()

    @JvmField
    val initialized = AtomicBoolean(false)

    @JvmField
    var starting = false

    @JvmField
    var recording = false

    @Volatile
    @JvmField
    var activityRef: WeakReference<out Any?>? = null

    @Volatile
    @JvmField
    var paused = false

    @Volatile
    @JvmField
    var stopped = false

    /** When set, a stopped session is not restarted on the next foreground. */
    @Volatile
    @JvmField
    var suppressAutoRestart = false

    /** Set once a started session reaches Running; cleared before each new start. */
    @Volatile
    @JvmField
    var active = false

    @Volatile
    @JvmField
    var pending: Any? = null

    /** The session-started marker a restart clears (SessionRestarter). */
    @Volatile
    @JvmField
    var sessionStarted = false

    /** Set when a start request was dropped because none was required (multi-session off). */
    @Volatile
    @JvmField
    var startSkipped = false

    @JvmField
    var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    @JvmField
    var activity: ScreenContext? = null


    fun clearProperties() {
        // Because the map is replaced rather than emptied, code still holding the old map keeps
        // its entries; only reads through properties.map see the empty one.
        properties.map = Collections.synchronizedMap(HashMap())
    }

    fun setActivity(activity: ScreenContext?) {
        // Both labels print the declared ScreenContext class name, so the log only shows whether
        // the old and new values are null.
        val from = if (this.activity == null) "NULL" else ScreenContext::class.java.simpleName
        val to = if (activity == null) "NULL" else ScreenContext::class.java.simpleName
        val logTag = Verbose.LogTag.DEFAULT
        // Logs only when verbose and debug output are both on; a logging failure is printed and
        // does not stop the assignment below.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "setUXCamActivityData called: " + from + " -> " + to + " on thread=" + Thread.currentThread().name,
                    Verbose.LogLevel.DEBUG, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        this.activity = activity
    }

    fun setSessionProperty(key: String?, value: Any?) {
        // A null key is dropped silently, without the log message below.
        if (key == null) return
        // A missing manager or a null state counts as not running, so the value is dropped.
        val state = LifecycleManager.instance?.state?.value
        if (state is RunningState) {
            // A repeated key overwrites the earlier value.
            properties.map.put(key, value)
        } else {
            val logTag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "UXCam.setSessionProperty(): UXCam:setSessionProperty: No session is being recorded - session property ‘" + key + "’ will be ignored",
                        Verbose.LogLevel.INFO, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /** The registered listeners that want to hear how verification ended. */
    fun getInternalListeners(): List<VerificationListener> = listeners.filterIsInstance<VerificationListener>()

    /**
     * Returns the live store itself, so a caller's changes to it affect the session's properties.
     */
    fun getProperties(): PropertyMap {
        return properties
    }
}
