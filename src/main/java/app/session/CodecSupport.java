/*
 * Reports whether any encoder on the device supports a MIME type and is hardware-backed. It scans
 * the full codec list (`ALL_CODECS`). On API 29 and later it asks the codec directly; on older
 * releases it judges by the codec name prefix.
 */
package app.session;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Locale;

public final class CodecSupport {

    public static boolean hasHardwareEncoder(String mimeType) {
        for (MediaCodecInfo mediaCodecInfo : new MediaCodecList(1).getCodecInfos()) {
            if (mediaCodecInfo.isEncoder()) {
                try {
                    // `getCapabilitiesForType` throws `IllegalArgumentException` for types the
                    // codec does not handle; the catch below skips such codecs.
                    if (mediaCodecInfo.getCapabilitiesForType(mimeType) != null) {
                        boolean isHardwareAccelerated;
                        if (Build.VERSION.SDK_INT >= 29) {
                            isHardwareAccelerated = mediaCodecInfo.isHardwareAccelerated();
                        } else {
                            // Software codecs shipped with Android
                            String lowerCase = mediaCodecInfo.getName().toLowerCase(Locale.ROOT);
                            isHardwareAccelerated = !(lowerCase.startsWith("omx.google.") || lowerCase.startsWith("c2.android."));
                        }
                        if (isHardwareAccelerated) {
                            return true;
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
        // Returns false when no encoder matches, including when only software encoders support the
        // type.
        return false;
    }
}
