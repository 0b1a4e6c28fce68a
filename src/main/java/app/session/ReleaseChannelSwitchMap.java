/*
 * Builds a lookup from ReleaseChannel ordinal to a case number for switch statements: RELEASE is
 * 1, BETA is 2 and ALPHA is 3, while any other constant stays 0.
 */
package app.session;

import app.config.ReleaseChannel;

public abstract class ReleaseChannelSwitchMap {
    public static final int[] $SwitchMap$app$config$ReleaseChannel;

    static {
        int[] channels = new int[ReleaseChannel.values().length];
        // A constant missing at run time is skipped, so the table still builds.
        try {
            channels[ReleaseChannel.RELEASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            channels[ReleaseChannel.BETA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            channels[ReleaseChannel.ALPHA.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$config$ReleaseChannel = channels;
    }
}
