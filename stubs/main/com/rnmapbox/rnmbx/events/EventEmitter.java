// Stands in for @rnmapbox/maps' EventEmitter (an npm package with no Maven artifact; in its own
// package com.rnmapbox.rnmbx): the JS module that native events are emitted through.
package com.rnmapbox.rnmbx.events;

import android.util.Log;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class EventEmitter {
  public static final String LOG_TAG = "EventEmitter";

  public static RCTNativeAppEventEmitter getModuleEmitter(ReactApplicationContext reactApplicationContext) {
    try {
      return reactApplicationContext.getJSModule(RCTNativeAppEventEmitter.class);
    } catch (NullPointerException e) {
      Log.d(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
      return null;
    }
  }
}
