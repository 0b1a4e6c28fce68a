package com.vo2

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** A bridge promise as React Native hands it to a @ReactMethod, keeping what it settled with. */
class TestPromise {
  @Volatile var value: Any? = null
  /** The code of the rejection, if it was rejected. */
  @Volatile var errorCode: String? = null
  private val done = CountDownLatch(1)
  val promise =
      object : PromiseImpl({ args -> value = args.firstOrNull(); done.countDown() }, null) {
        // PromiseImpl builds its error map natively; the code is kept here instead.
        override fun reject(code: String?, message: String?, e: Throwable?, userInfo: WritableMap?) {
          errorCode = code ?: "EUNSPECIFIED"
          done.countDown()
        }
      }

  /** Waits for the promise, running the main looper meanwhile; returns the resolved value. */
  fun await(): Any? {
    val until = System.currentTimeMillis() + 10_000
    while (!done.await(10, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      check(System.currentTimeMillis() < until) { "promise not settled" }
    }
    return value
  }
}
