/*
 * Stateless subclass of `VerificationError2`, shared through a single static instance.
 */
package app.session;

public final class DefaultTransform extends VerificationError2 {
    public static final DefaultTransform instance = new DefaultTransform();
}
