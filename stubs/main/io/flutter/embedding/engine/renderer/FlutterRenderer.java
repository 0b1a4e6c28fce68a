// Stands in for Flutter's embedding FlutterRenderer (io.flutter:flutter_embedding_release, not served
// by Maven Central). The engine is a plain stand-in: with no engine there is no Flutter frame, so the
// renderer never displays Flutter UI and has no bitmap to give.
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;

public class FlutterRenderer {
    private boolean isDisplayingFlutterUi = false;

    public boolean isDisplayingFlutterUi() {
        return isDisplayingFlutterUi;
    }

    /** The engine's last frame; null here, as no engine renders one. */
    public Bitmap getBitmap() {
        return null;
    }
}
