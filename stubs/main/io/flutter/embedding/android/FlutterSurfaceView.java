// Stands in for Flutter's embedding FlutterSurfaceView (io.flutter:flutter_embedding_release, not
// served by Maven Central): a SurfaceView that a FlutterRenderer is attached to.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterSurfaceView extends SurfaceView {
    private FlutterRenderer flutterRenderer;

    public FlutterSurfaceView(Context context) {
        super(context);
    }

    public void attachToRenderer(FlutterRenderer flutterRenderer) {
        this.flutterRenderer = flutterRenderer;
    }

    public void detachFromRenderer() {
        this.flutterRenderer = null;
    }

    public FlutterRenderer getAttachedRenderer() {
        return flutterRenderer;
    }
}
