package com.quarizo.rnmbx;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Base for the location module: subclasses implement each JS-callable method, and location updates
 * reach JS only through emitOnLocationUpdate.
 */
public abstract class NativeRNMBXLocationModuleSpec
    extends ReactContextBaseJavaModule
    implements ReactModuleWithSpec, TurboModule {

    /**
     * getName returns this string, so JS finds the module by it; renaming it breaks that lookup.
     */
    public static final String NAME = "RNMBXLocationModule";

    public NativeRNMBXLocationModuleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    // Abstract method signatures
    @ReactMethod
    @q4.a_2
    public abstract void setLocationEventThrottle(double throttle);

    @ReactMethod
    @q4.a_2
    public abstract void setRequestsAlwaysUse(boolean requestsAlwaysUse);

    @ReactMethod
    @q4.a_2
    public abstract void simulateHeading(double heading, double betaFactor);

    @ReactMethod
    @q4.a_2
    public abstract void setMinDisplacement(double minDisplacement);

    @ReactMethod
    @q4.a_2
    public abstract void start(double minDisplacement);

    @ReactMethod
    @q4.a_2
    public abstract void stop();

    @ReactMethod
    @q4.a_2
    public abstract void getLastKnownLocation(Promise promise);

    /**
     * Emits under "MapboxUserLocationUpdate"; when no emitter is returned the update is dropped
     * without error.
     */
    protected final void emitOnLocationUpdate(ReadableMap location) {
        RCTNativeAppEventEmitter emitter = com.quarizo.rnmbx.events.c_2.b(getReactApplicationContext());

        if (emitter != null) {
            emitter.emit("MapboxUserLocationUpdate", location);
        }
    }
}
