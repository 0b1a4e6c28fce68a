package com.vo2

import addons.AddonsPackage
import com.facebook.react.ReactRootView
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage

import com.vo2.devicesync.DeviceSyncPackage
import com.vo2.garmin.GarminPackage
import extras.ExtrasPackage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugins.PluginsPackage

@RunWith(RobolectricTestRunner::class)
class StartTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val ota = File(app.filesDir, "ota")

  /** Lays out an OTA bundle with the given baseline, then starts the app again. */
  private fun startWith(baseline: String, committed: Boolean = false, version: String? = null): String? {
    ota.deleteRecursively()
    ota.mkdirs()
    File(ota, "index.android.bundle").writeText("// bundle")
    File(ota, ".native_baseline").writeText(baseline)
    if (committed) File(ota, ".activation_committed").writeText("")
    version?.let { File(ota, ".native_version").writeText(it) }
    app.onCreate()
    return app.reactNativeHost.let { host ->
      host.javaClass.getDeclaredMethod("getJSBundleFile").apply { isAccessible = true }.invoke(host) as String?
    }
  }

  @Test
  fun otaBundleIsKeptOnlyForTheSameBaselineOrWhenAccepted() {
    assertEquals(File(ota, "index.android.bundle").path, startWith("3.14"))
    assertEquals("3.14.76", File(ota, ".native_version").readText())

    assertNull(startWith("3.13"))
    assertFalse(File(ota, "index.android.bundle").exists())

    assertEquals(File(ota, "index.android.bundle").path, startWith("3.13", committed = true, version = "3.14.76"))
  }

  @Test
  fun uncommittedBackupIsRestoredAndStagingCleared() {
    val backup = File(app.filesDir, "ota-backup").apply { mkdirs() }
    File(backup, "index.android.bundle").writeText("// good")
    File(backup, ".native_baseline").writeText("3.14")
    val staging = File(app.filesDir, "ota-staging").apply { mkdirs() }
    File(staging, "part").writeText("x")
    startWith("3.14")
    assertEquals("// good", File(ota, "index.android.bundle").readText())
    assertFalse(backup.exists())
    assertFalse(staging.exists())
  }

  @Test
  fun hostListsEveryPackageAndEachModuleCanBeCreated() {
    val packages = app.reactNativeHost.reactInstanceManager.packages
    val kinds = packages.map { it.javaClass }
    for (kind in listOf(MainReactPackage::class.java, GarminPackage::class.java, ExtrasPackage::class.java,
        AddonsPackage::class.java, PluginsPackage::class.java, DeviceSyncPackage::class.java)) {
      assertTrue("$kind", kind in kinds)
    }
    val context = ReactApplicationContext(app)
    var created = 0
    for (reactPackage in packages) {
      val modules =
          if (reactPackage is TurboReactPackage)
              reactPackage.reactModuleInfoProvider.reactModuleInfos.keys.map { reactPackage.getModule(it, context) }
          else reactPackage.createNativeModules(context)
      modules.forEach { assertTrue(it!!.name.isNotEmpty()) }
      created += modules.size
    }
    assertTrue(created > 20)
  }

  @Test
  fun mainActivityCreatesTheReactRootForVo2() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("Vo2", root.jsModuleName)
    println("started ${app.javaClass.name}; packages: " +
        app.reactNativeHost.reactInstanceManager.packages.joinToString { it.javaClass.simpleName })
    println("launched ${activity.javaClass.name}; React root for \"${root.jsModuleName}\"")
  }
}
