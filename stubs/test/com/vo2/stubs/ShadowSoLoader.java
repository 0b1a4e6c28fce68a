// Stand-in for SoLoader, the native library loader of React Native: on a JVM there are no
// Android .so files to load, so init does nothing and loading a library reports success.
package com.vo2.stubs;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  public static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  public static boolean loadLibrary(String shortName) {
    return true;
  }
}
