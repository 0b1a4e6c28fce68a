package app.session;

/**
 * The header of a crash-safe H.264 stream: frame size and rate, and the codec config (SPS in csd0,
 * PPS in csd1).
 */
public final class SampleHeader {
    public final int width;
    public final int height;
    public final int frameRate;
    public final byte[] csd0;
    public final byte[] csd1;

    public SampleHeader(int width, int height, int frameRate, byte[] csd0, byte[] csd1) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.csd0 = csd0;
        this.csd1 = csd1;
    }
}
