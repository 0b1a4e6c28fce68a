package app.session;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The JCODEC backend: encodes frames on the CPU. Each frame's RGB pixels go through FrameConverter
 * into 4:2:0 planes, org.jcodec's H.264 encoder compresses them, and the samples are written to an
 * MP4 file. Width and height must be even.
 */
public final class SoftwareEncoder {
    public final File outputFile;
    public final int width;
    public final int height;
    public final int frameRate;
    private final FrameConverter converter = new FrameConverter();
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final Planes rgb;
    private final Planes yuv;
    private final int[] pixels;
    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack track;
    private ByteBuffer scratch;
    // A sample is written once the next one arrives, which gives its duration.
    private Packet pending;
    private int frameCount;

    public SoftwareEncoder(File outputFile, int width, int height, int frameRate) throws IOException {
        this.outputFile = outputFile;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        // Interleaved RGB, three ints per pixel, as FrameConverter reads it.
        this.rgb = new Planes(width, height, new int[][]{new int[width * height * 3]}, null);
        this.yuv = Planes.create(width, height, Layout.YUV420);
        this.pixels = new int[width * height];
        this.channel = NIOUtils.writableChannel(outputFile);
        this.muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        this.track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
    }

    /**
     * Encodes one frame shown at ptsUs; a bitmap of another size is scaled to the encoder's.
     */
    public void encodeFrame(Bitmap bitmap, long ptsUs) throws IOException {
        Bitmap frame = bitmap.getWidth() == width && bitmap.getHeight() == height ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rgbPlane = rgb.planes[0];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            rgbPlane[3 * i] = (pixel >> 16) & 0xFF;
            rgbPlane[3 * i + 1] = (pixel >> 8) & 0xFF;
            rgbPlane[3 * i + 2] = pixel & 0xFF;
        }
        converter.handlePair(rgb, yuv);
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        for (int p = 0; p < 3; p++) {
            byte[] dst = picture.getPlaneData(p);
            int[] src = yuv.planes[p];
            for (int i = 0; i < dst.length; i++) {
                // jcodec keeps samples as signed bytes centred on 0.
                dst[i] = (byte) (src[i] - 128);
            }
        }
        if (scratch == null) {
            scratch = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        }
        scratch.clear();
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, scratch);
        ByteBuffer data = encoded.getData();
        ByteBuffer sample = ByteBuffer.allocate(data.remaining());
        sample.put(data).flip();
        Packet packet = Packet.createPacket(sample, ptsUs, 1000000, 0, frameCount++,
                encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
        if (pending != null) {
            pending.setDuration(ptsUs - pending.pts);
            track.addFrame(pending);
        }
        pending = packet;
    }

    /**
     * Writes the last sample and the movie header, closes the file and returns it.
     */
    public File finish() throws IOException {
        try {
            if (pending != null) {
                pending.setDuration(1000000L / frameRate);
                track.addFrame(pending);
                pending = null;
            }
            muxer.finish();
        } finally {
            channel.close();
        }
        return outputFile;
    }
}
