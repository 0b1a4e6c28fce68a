/*
 * Checked exception with a fixed message and no cause.
 */
package app.capture;

public final class WebViewOcclusionException extends Exception {
    public WebViewOcclusionException() {
        super("WebView occlusion could not be frame-locked — skipping capture");
    }
}
