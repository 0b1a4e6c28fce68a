/*
 * Holds the default codec constant, zero, which the static initializer assigns once when the class
 * loads.
 */
package app.session;

import java.util.HashMap;

public abstract class CodecFourCcs {

    public static final int DEFAULT_CODEC;

    static {
        DEFAULT_CODEC = 0;
        // The map is filled but not kept.
        HashMap<CodecType, String> codecFourccs = new HashMap<>();
        codecFourccs.put(CodecType.MPEG2, "m2v1");
        codecFourccs.put(CodecType.H264, "avc1");
        codecFourccs.put(CodecType.J2K, "mjp2");
    }
}
