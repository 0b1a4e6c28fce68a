/*
 * Stateless `ResolutionEffect` subclass, shared through a single static instance.
 */
package app.session;

public final class PassthroughFilter extends ResolutionEffect {
    public static final PassthroughFilter instance = new PassthroughFilter();
}
