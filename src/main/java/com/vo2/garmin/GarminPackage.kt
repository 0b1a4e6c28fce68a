/*
 * Registers GarminUsbModule, GarminClassicModule and GarminKeysModule with React Native, each
 * built on the given context, and contributes no view managers.
 */
package com.vo2.garmin

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GarminPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          GarminUsbModule(reactContext),
          GarminClassicModule(reactContext),
          GarminKeysModule(reactContext),
      )

  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
