/*
 * Stateless VerificationError2 singleton, shared through INSTANCE, with no fields of its own.
 */
package app.session;

public final class IdleState3 extends VerificationError2 {
    public static final IdleState3 INSTANCE = new IdleState3();
}
