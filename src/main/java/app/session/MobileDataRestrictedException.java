/*
 * Exception with a fixed message; the message field holds only the reason, while the superclass
 * message adds a skipped-upload prefix.
 */
package app.session;

public final class MobileDataRestrictedException extends Exception {
    public final String message = "Mobile data restricted to text files only";

    public MobileDataRestrictedException() {
        super("File upload skipped: Mobile data restricted to text files only");
    }
}
