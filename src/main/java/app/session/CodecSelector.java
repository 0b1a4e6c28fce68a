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
        boolean z;
        boolean contains;
        EncoderBackend backend;
        if (!Build.FINGERPRINT.startsWith("generic") && !Build.FINGERPRINT.startsWith("unknown") && !Build.MODEL.contains("google_sdk") && !Build.MODEL.contains("Emulator") && !Build.MODEL.contains("Android SDK built for x86") && !Build.MANUFACTURER.contains("Genymotion") && ((!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic")) && !"google_sdk".equals(Build.PRODUCT))) {
            z = false;
        } else {
            z = true;
        }
        boolean hasHardwareEncoder = CodecSupport.hasHardwareEncoder("video/avc");
        HashSet hashSet = DeviceQuirks.blockedModels;
        String str = Build.MODEL;
        boolean contains2 = hashSet.contains(str);
        HashSet hashSet2 = DeviceQuirks.allowedModels;
        if (!hashSet2.contains(str)) {
            contains = false;
        } else {
            contains = true;
        }
        Verbose.debugD(() -> {
            return "CodecSelector: isEmulator=" + z + " hasHwEncoder=" + hasHardwareEncoder + " isMediaCodecDenied=" + contains2 + " requiresGL=" + contains + " apiLevel=" + Build.VERSION.SDK_INT;
        }, Verbose.LogTag.SCREEN_RECORDING);
        if (contains2) {
            backend = EncoderBackend.JCODEC;
        } else if (z && !hasHardwareEncoder) {
            backend = EncoderBackend.JCODEC;
        } else if (contains) {
            backend = EncoderBackend.MEDIACODEC_GL;
        } else {
            backend = EncoderBackend.MEDIACODEC_SURFACE;
        }
        return backend;
    }
}
