/*
 * Exposes the app's version name and version code to JavaScript, resolving each promise with fixed
 * values rather than reading package info.
 */
package com.vo2.appinfo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class Vo2AppInfoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun getVersionName(promise: Promise) = promise.resolve("3.14.76")

  @ReactMethod
  fun getVersionCode(promise: Promise) = promise.resolve(31476)

  companion object {
    const val NAME = "Vo2AppInfoModule"
  }
}
