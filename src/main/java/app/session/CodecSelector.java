/*
 * Chooses the video encoder backend from device properties. selectCodec tests the Build strings
 * for emulator signs, asks CodecSupport whether a hardware "video/avc" encoder exists, and looks
 * the model up in DeviceQuirks' static blocked and allowed sets. It logs these flags, then maps
 * them to JCODEC, MEDIACODEC_GL or MEDIACODEC_SURFACE.
 */
package app.session;

import android.os.Build;

import com.uxcam.screenaction.log.Verbose;

import java.util.HashSet;

public final class CodecSelector {
    public final DeviceQuirks devices;
    public final CodecSupport encoders;

    public CodecSelector() {
        CodecSupport codecSupport = new CodecSupport();
        DeviceQuirks deviceQuirks = new DeviceQuirks();
        this.encoders = codecSupport;
        this.devices = deviceQuirks;
    }

    public final EncoderBackend selectCodec() {
        boolean isEmulator;
        boolean requiresGl;
        EncoderBackend backend;
        // Any single match marks an emulator: a generic or unknown fingerprint, an SDK or emulator
        // model name, Genymotion, a generic brand together with a generic device, or a google_sdk
        // product.
        if (!Build.FINGERPRINT.startsWith("generic") && !Build.FINGERPRINT.startsWith("unknown") && !Build.MODEL.contains("google_sdk") && !Build.MODEL.contains("Emulator") && !Build.MODEL.contains("Android SDK built for x86") && !Build.MANUFACTURER.contains("Genymotion") && ((!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic")) && !"google_sdk".equals(Build.PRODUCT))) {
            isEmulator = false;
        } else {
            isEmulator = true;
        }
        boolean hasHardwareEncoder = CodecSupport.hasHardwareEncoder("video/avc");
        HashSet hashSet = DeviceQuirks.blockedModels;
        String model = Build.MODEL;
        boolean isMediaCodecDenied = hashSet.contains(model);
        HashSet hashSet2 = DeviceQuirks.allowedModels;
        if (!hashSet2.contains(model)) {
            requiresGl = false;
        } else {
            requiresGl = true;
        }
        Verbose.debugD(() -> {
            return "CodecSelector: isEmulator=" + isEmulator + " hasHwEncoder=" + hasHardwareEncoder + " isMediaCodecDenied=" + isMediaCodecDenied + " requiresGL=" + requiresGl + " apiLevel=" + Build.VERSION.SDK_INT;
        }, Verbose.LogTag.SCREEN_RECORDING);
        // Checks run in priority order: a blocked model always gets JCODEC, an emulator without a
        // hardware encoder also gets JCODEC, an allowed model gets MEDIACODEC_GL, and all others
        // get MEDIACODEC_SURFACE. For example, an emulator that reports a hardware encoder and is
        // in neither set ends up with MEDIACODEC_SURFACE.
        if (isMediaCodecDenied) {
            backend = EncoderBackend.JCODEC;
        } else if (isEmulator && !hasHardwareEncoder) {
            backend = EncoderBackend.JCODEC;
        } else if (requiresGl) {
            backend = EncoderBackend.MEDIACODEC_GL;
        } else {
            backend = EncoderBackend.MEDIACODEC_SURFACE;
        }
        return backend;
    }
}
