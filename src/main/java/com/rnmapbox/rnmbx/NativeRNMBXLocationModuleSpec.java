/*
 * Declares the contract for a React Native location module. Subclasses implement the abstract
 * methods, which @ReactMethod exposes to JavaScript and @DoNotStrip keeps from ProGuard shrinking.
 * Location updates go back to JavaScript only through emitOnLocationUpdate.
 */
package com.rnmapbox.rnmbx;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import com.rnmapbox.rnmbx.events.EventEmitter;

public abstract class NativeRNMBXLocationModuleSpec
    extends ReactContextBaseJavaModule
    implements ReactModuleWithSpec, TurboModule {

    /**
     * getName returns this, and JavaScript finds the module by it, so renaming it breaks the
     * JS-side lookup.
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
    @DoNotStrip
    public abstract void setLocationEventThrottle(double throttle);

    @ReactMethod
    @DoNotStrip
    public abstract void setRequestsAlwaysUse(boolean requestsAlwaysUse);

    @ReactMethod
    @DoNotStrip
    public abstract void simulateHeading(double heading, double betaFactor);

    @ReactMethod
    @DoNotStrip
    public abstract void setMinDisplacement(double minDisplacement);

    @ReactMethod
    @DoNotStrip
    public abstract void start(double minDisplacement);

    @ReactMethod
    @DoNotStrip
    public abstract void stop();

    @ReactMethod
    @DoNotStrip
    public abstract void getLastKnownLocation(Promise promise);

    /**
     * Final, so every subclass emits updates the same way: as the MapboxUserLocationUpdate event,
     * which JavaScript listeners must match by that exact name.
     */
    protected final void emitOnLocationUpdate(ReadableMap location) {
        RCTNativeAppEventEmitter emitter = EventEmitter.getModuleEmitter(getReactApplicationContext());

        // With no emitter the update is dropped without error.
        if (emitter != null) {
            emitter.emit("MapboxUserLocationUpdate", location);
        }
    }
}
