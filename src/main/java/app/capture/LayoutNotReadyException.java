/*
 * Checked exception with a fixed message, carrying no cause or data.
 */
package app.capture;

public final class LayoutNotReadyException extends Exception {
    public LayoutNotReadyException() {
        super("View tree not laid out yet — skipping capture");
    }
}
