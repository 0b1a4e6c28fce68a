package app.session;

import java.io.File;

/**
 * The values an EncoderConfig is built from.
 */
public final class EncoderSettings {
    public int width;
    public int height;
    public int bitRate;
    public int frameRate;
    public int keyFrameInterval;
    public String codecName;
    public File outputFile;
    public int quality;
    public boolean useGl;
}
