/*
 * Paints a frame's bitmap onto a canvas after clearing it to black. When the sizes differ it
 * stretches the bitmap to the given width and height; otherwise it draws it unscaled at the
 * origin.
 */
package app.session;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class BitmapRenderer {
    public static void drawScaled(FramePacket frame, Canvas canvas, int width, int height) {
        canvas.drawColor(Color.BLACK);
        Bitmap bitmap = frame.getBitmap();
        // A missing or recycled bitmap leaves the canvas plain black.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth != width || bitmapHeight != height) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), new RectF(0.0f, 0.0f, width, height), null);
        } else {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        }
    }
}
