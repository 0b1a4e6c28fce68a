package app.session;

public abstract class AppScope {
    /**
     * Built once when the class initializes and shared by every user.
     */
    public static final qh.m0_2 scope = qh.n0_2.a(qh.t2_2.b(null, 1, null).plus(qh.a1_2.b()));
}
