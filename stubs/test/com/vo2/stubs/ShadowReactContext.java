// Stand-in for the JavaScript side of the React Native bridge: no JS engine runs on a JVM, so the
// device event emitter that modules reach through getJSModule keeps each emitted event in
// EMITTED, where a test reads it, and the stand-in JS instance counts as running.
package com.vo2.stubs;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactContext.class)
public class ShadowReactContext {
  /** One emitted event: its name and its payload. */
  public static final class Event {
    public final String name;
    public final Object data;

    Event(String name, Object data) {
      this.name = name;
      this.data = data;
    }
  }

  public static final List<Event> EMITTED = new CopyOnWriteArrayList<>();

  @Implementation
  public boolean hasActiveReactInstance() {
    return true;
  }

  @Implementation
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T)
        Proxy.newProxyInstance(
            jsInterface.getClassLoader(),
            new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
              if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class
                  && method.getName().equals("emit")) {
                EMITTED.add(new Event((String) args[0], args.length > 1 ? args[1] : null));
              }
              return null;
            });
  }
}
