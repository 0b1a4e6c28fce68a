package app.session

import android.os.Looper
import app.screenshot.ScreenshotModule
import com.uxcam.performance.AppLaunchContentProvider
import android.app.Activity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchVisibilityTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!check()) {
      if (System.currentTimeMillis() > end) throw AssertionError(what)
      Thread.sleep(10)
    }
  }

  @Test
  fun launchProviderRecordsColdStartAndVisibilityReachesLifecycle() {
    val provider = app.contentResolver.acquireContentProviderClient("com.vo2.applaunch")!!.use { it.localContentProvider }
    assertTrue(provider is AppLaunchContentProvider)
    assertTrue(LazyInstance.getInstance().isColdStart)
    // The process-wide trackers outlive one test's Application: start them as a fresh process would.
    ProcessVisibilityTracker.instance = null
    AppStartTracker.instance = null
    provider!!.onCreate()
    val start = LazyInstance.getInstance()
    assertTrue(start.isColdStart && start.pendingRecord)

    // The SDK's start builds its lifecycle handler, which makes the container's coordinator the
    // tracker's listener.
    LifecycleManager.INSTANCE = null
    val container = ServiceContainer.getInstance()
    container.getLifecycleHandler()
    val lifecycle = container.getRecordingManager()
    runBlocking { lifecycle.handleCommand(ShortBreakConfig(10_000)) }

    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    assertFalse(start.pendingRecord)
    assertEquals("cold", start.snapshot().startType)

    activity.pause().stop()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    val breakController = ScreenshotModule.getInstance().getShortBreakController()
    waitFor("background reaches the lifecycle") { lifecycle.publicSnapshot.value.timingSnapshot.armedDelayMs == 10_000L }
    waitFor("short break allowed") { breakController.isAllowed }

    activity.start().resume()
    waitFor("foreground reaches the lifecycle") { lifecycle.publicSnapshot.value.timingSnapshot.armedDelayMs == 0L }
    waitFor("short break over") { !breakController.isAllowed }
  }
}
