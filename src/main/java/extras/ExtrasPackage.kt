package extras

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.vo2.appinfo.Vo2AppInfoModule
import com.vo2.orientation.Vo2OrientationModule

/** The small app extras: version info and the orientation lock. */
class ExtrasPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(Vo2AppInfoModule(reactContext), Vo2OrientationModule(reactContext))

  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
