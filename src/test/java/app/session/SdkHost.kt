package app.session

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import com.uxcam.datamodel.UXConfig
import com.vo2.stubs.VerifyStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A host app for the SDK's tests: the verify URL at [server], a network, and a fresh process. */
object SdkHost {
    /** What reached the host app's own uncaught-exception handler. */
    private val uncaught: MutableList<Throwable> = CopyOnWriteArrayList()

    /**
     * The process-wide SDK parts of earlier tests are dropped, the crash handler a start installed
     * too; fails when an uncaught exception reached the host app's handler since the last call.
     */
    fun freshProcess() {
        ServiceContainer.instance = null
        ProcessVisibilityTracker.instance = null
        LifecycleManager.INSTANCE = null
        UploadManager.getInstance().store.clear()
        val reached = uncaught.toList()
        uncaught.clear()
        // The host app's own handler records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        System.clearProperty("robolectric.createActivityContexts")
        System.clearProperty("robolectric.pixelCopyRenderMode")
        reached.firstOrNull()?.let { throw AssertionError("uncaught in the host app", it) }
    }

    /**
     * Points the SDK at [server] with an internet network ([wifi]: on Wi-Fi, which uploads need);
     * [capture]: Activity.display for a capture, and PixelCopy drawn in software.
     */
    fun prepare(server: VerifyStandIn, wifi: Boolean = false, capture: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        BackendSessionStore.init(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(ManifestVerificationEnvironmentReader.VERIFY_URL_KEY, server.verifyUrl()) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (wifi) shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        freshProcess()
        if (capture) {
            System.setProperty("robolectric.createActivityContexts", "true")
            System.setProperty("robolectric.pixelCopyRenderMode", "software")
        }
    }

    /** The host starts the SDK with [config] from its first activity, which then shows. */
    fun <T : Activity> start(config: UXConfig, activityClass: Class<T>): ActivityController<T> {
        val activity = Robolectric.buildActivity(activityClass).create()
        ServiceContainer.getInstance().getLifecycleHandler().startWithConfiguration(config, activity.get())
        return activity.start().postCreate(null).resume().visible()
    }

    /** The app goes to background: its activity stops and the background debounce passes. */
    fun background(activity: ActivityController<*>) {
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what: ${LifecycleManager.INSTANCE?.state?.value}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits until the session runs, and gives it. */
    fun running(): SessionContext {
        val lifecycle = ServiceContainer.getInstance().getRecordingManager()
        waitFor("session running") { lifecycle.state.value is RunningState }
        return (lifecycle.state.value as RunningState).session
    }
}
