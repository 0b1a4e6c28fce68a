package app.session;

/**
 * Adds nothing to ResolutionEffect; use the shared instance rather than constructing more.
 */
public final class DefaultSink extends ResolutionEffect {
  /** The singleton instance. */
  public static final DefaultSink instance = new DefaultSink();
}
