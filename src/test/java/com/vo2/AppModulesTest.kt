package com.vo2

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import addons.AddonsPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.vo2.appinfo.Vo2AppInfoModule
import com.vo2.orientation.Vo2OrientationModule
import com.vo2.recording.Vo2RecordingExportModule
import com.vo2.recording.Vo2RecordingRuntimeModule
import extras.ExtrasPackage
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import plugins.PluginsPackage

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = ReactApplicationContext(app)

  private inline fun <reified T> module(modules: List<*>): T = modules.filterIsInstance<T>().single()

  private fun activity(): Activity =
      Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  @Test
  fun appInfoResolvesTheVersion() {
    val info = module<Vo2AppInfoModule>(ExtrasPackage().createNativeModules(context))
    val name = TestPromise().also { info.getVersionName(it.promise) }
    val code = TestPromise().also { info.getVersionCode(it.promise) }
    assertEquals("3.14.76", name.await())
    assertEquals(31476, code.await())
  }

  @Test
  fun orientationLocksTheCurrentActivityAndIgnoresNone() {
    val orientation = module<Vo2OrientationModule>(ExtrasPackage().createNativeModules(context))
    orientation.lockPortrait() // no activity yet: nothing happens
    val activity = activity()
    orientation.lockLandscape()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    orientation.lockPortrait()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
  }

  @Test
  fun exportSavesThroughThePickerAndRefusesOtherPaths() {
    val export = module<Vo2RecordingExportModule>(AddonsPackage().createNativeModules(context))
    val activity = activity()
    val file = File(app.cacheDir, "ride.fit").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

    val saved = TestPromise().also { export.save(file.path, "ride.fit", "application/octet-stream", it.promise) }
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    assertEquals("ride.fit", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
    val target = Uri.parse("content://com.vo2.test/ride.fit")
    val written = ByteArrayOutputStream()
    shadowOf(app.contentResolver).registerOutputStream(target, written)
    context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(target))
    assertEquals(true, saved.await())
    assertEquals(listOf<Byte>(1, 2, 3, 4), written.toByteArray().toList())

    val cancelled = TestPromise().also { export.save(file.path, "ride.fit", "x", it.promise) }
    val again = shadowOf(activity).nextStartedActivityForResult
    context.onActivityResult(activity, again.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(false, cancelled.await())

    val outside = File(app.filesDir, "secret.fit").apply { writeText("x") }
    val refused = TestPromise().also { export.save(outside.path, "a", "b", it.promise) }
    refused.await()
    assertEquals("SAVE_FAILED", refused.errorCode)
  }

  @Test
  fun runtimeCuesContextAndExitsNewerThanTheAcknowledged() {
    val runtime = module<Vo2RecordingRuntimeModule>(PluginsPackage().createNativeModules(context))
    assertEquals(true, TestPromise().also { runtime.playCue(it.promise) }.await())
    assertEquals(true, TestPromise().also { runtime.setContext("screen=ride", it.promise) }.await())
    assertEquals(true, TestPromise().also { runtime.setContext("é".repeat(65), it.promise) }.await())

    val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val exit =
        ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName)
            .setPid(4242)
            .setTimestamp(2_000L)
            .setReason(ApplicationExitInfo.REASON_CRASH)
            .setStatus(1)
            .setPss(100)
            .setRss(200)
            .build()
    shadowOf(manager).addApplicationExitInfo(exit)

    val found = TestPromise().also { runtime.getPreviousExit(it.promise) }.await() as ReadableMap
    assertEquals(2000.0, found.getDouble("timestamp"), 0.0)
    assertEquals(ApplicationExitInfo.REASON_CRASH, found.getInt("reason"))
    assertEquals("3.14.76", found.getString("apkVersion"))

    assertEquals(true, TestPromise().also { runtime.acknowledgeExit(2000.0, it.promise) }.await())
    assertNull(TestPromise().also { runtime.getPreviousExit(it.promise) }.await())
  }
}
