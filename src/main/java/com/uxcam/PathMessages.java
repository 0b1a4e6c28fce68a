package com.uxcam;

import java.io.File;

/** Log messages that end with a file's absolute path. */
public final class PathMessages {
    private PathMessages() {
    }

    /** The text already in the builder, then the file's absolute path. */
    public static String appendPath(File file, StringBuilder prefix) {
        return prefix.append(file.getAbsolutePath()).toString();
    }
}
