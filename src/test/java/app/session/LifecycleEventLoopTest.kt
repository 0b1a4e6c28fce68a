package app.session

import app.screenshot.ScreenshotModule
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleEventLoopTest {
  @Test
  fun aFailingEventLeavesTheLoopRunning() {
    SdkHost.freshProcess()
    BackendSessionStore.init(RuntimeEnvironment.getApplication())
    val container = ServiceContainer.getInstance()
    val lifecycle = container.getRecordingManager()
    runBlocking { lifecycle.handleCommand(ShortBreakConfig(10_000)) }
    val calls = AtomicInteger()
    val coordinator = SessionLifecycleCoordinator(
      container.getSessionStore(), lifecycle, { error("no stop here") }, { _, _ -> StartResultStatus.CONSUMED },
      screenshotModuleProvider = { if (calls.getAndIncrement() == 0) throw IllegalStateException("module unavailable") else ScreenshotModule.getInstance() }
    )
    // The background's short break fails on the module; the foreground after it is still handled.
    coordinator.updateVisibility(AppVisibility.BACKGROUND, 1L)
    SdkHost.waitFor("background handled") { calls.get() == 1 && lifecycle.publicSnapshot.value.timingSnapshot.armedDelayMs == 10_000L }
    coordinator.updateVisibility(AppVisibility.FOREGROUND, 2L)
    SdkHost.waitFor("foreground handled") { lifecycle.publicSnapshot.value.timingSnapshot.armedDelayMs == 0L }
  }
}
