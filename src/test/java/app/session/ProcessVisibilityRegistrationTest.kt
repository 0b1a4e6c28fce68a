package app.session

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProcessVisibilityRegistrationTest {
  @Test
  fun launchRegistrationSettlesAnUnknownStateAsBackground() {
    val provider = RuntimeEnvironment.getApplication().contentResolver
      .acquireContentProviderClient("com.vo2.applaunch")!!.use { it.localContentProvider }!!
    SdkHost.freshProcess()
    provider.onCreate()
    // No activity has started yet: the tracker no longer reports UNKNOWN.
    assertEquals(AppVisibility.BACKGROUND, ProcessVisibilityTracker.instance!!.visibilityState.value)
  }

  @Test
  fun aFailedRegistrationIsUndoneAndTriedAgain() {
    var refusals = 1
    val app = object : Application() {
      override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        if (refusals-- > 0) throw IllegalStateException("refused")
        super.registerActivityLifecycleCallbacks(callback)
      }
    }
    val tracker = ProcessVisibilityTracker { app }
    tracker.ensureRegistered()
    assertEquals(ProcessObserverState.IDLE, tracker.initState.get())
    tracker.ensureRegistered()
    assertEquals(ProcessObserverState.REGISTERED, tracker.initState.get())
  }
}
