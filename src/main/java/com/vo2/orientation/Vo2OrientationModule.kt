/*
 * Lets JavaScript lock the current activity to landscape or to portrait. In landscape the sensor
 * still picks between the two landscape directions.
 */
package com.vo2.orientation

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class Vo2OrientationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun lockLandscape() {
    // The change runs on the UI thread, and the activity is read again there; if there is no
    // activity at either point, the call does nothing.
    currentActivity?.runOnUiThread {
      currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
  }

  @ReactMethod
  fun lockPortrait() {
    currentActivity?.runOnUiThread {
      currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  companion object {
    const val NAME = "Vo2OrientationModule"
  }
}
