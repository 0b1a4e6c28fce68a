package com.vo2.stubs;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;

/**
 * Stands in for a device encoder's input surface, which Robolectric's MediaCodec lacks: the
 * surface a codec creates feeds it one input buffer per posted canvas (holding the frame's
 * number), and end of input queues an end-of-stream buffer. The codec registered with
 * ShadowMediaCodec.addEncoder turns input into output as on a device.
 */
public final class ShadowSurfaceCodec {
    static final Map<Surface, MediaCodec> CODECS = new ConcurrentHashMap<>();

    private static void queue(MediaCodec codec, byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(0);
        ByteBuffer input = codec.getInputBuffer(index);
        input.put(data);
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            CODECS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(codec, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implements(Surface.class)
    public static class InputSurface extends ShadowSurface {
        @RealObject Surface surface;
        private int frames;

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            MediaCodec codec = CODECS.get(surface);
            if (codec != null) {
                queue(codec, new byte[]{(byte) frames++}, frames == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
        }
    }
}
