/*
 * Stateless `ResolutionEffect` subclass, shared through a single static instance.
 */
package app.session;

public final class NoOpFilter extends ResolutionEffect {
    public static final NoOpFilter instance = new NoOpFilter();
}
