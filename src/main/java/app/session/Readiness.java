/*
 * Reports a ready flag together with a text description.
 */
package app.session;

public interface Readiness {
    boolean isReady();
    String describe();
}
