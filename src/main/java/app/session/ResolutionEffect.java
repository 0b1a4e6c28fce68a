/*
 * Abstract class with no members of its own.
 */
package app.session;

public abstract class ResolutionEffect {
}
