/*
 * Checked exception that carries only the message passed to Exception.
 */
package app.session;

public final class RecoveryException extends Exception {

    public RecoveryException(String cause) {
        super(cause);
    }
}
