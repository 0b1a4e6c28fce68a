/*
 * Immutable snapshot of encoder settings: the constructor copies all nine values from an
 * EncoderSettings into final fields, so reassigning the settings object's fields afterwards does
 * not change this config.
 */
package app.session;

import java.io.File;

public final class EncoderConfig {
    public final int bitRate;
    public final String codecName;
    public final int frameRate;
    public final int height;
    public final int keyFrameInterval;
    public final File outputFile;
    public final int quality;
    public final boolean useGl;
    public final int width;

    public EncoderConfig(EncoderSettings settings) {
        this.width = settings.width;
        this.height = settings.height;
        this.bitRate = settings.bitRate;
        this.frameRate = settings.frameRate;
        this.keyFrameInterval = settings.keyFrameInterval;
        this.codecName = settings.codecName;
        this.outputFile = settings.outputFile;
        this.quality = settings.quality;
        this.useGl = settings.useGl;
    }
}
