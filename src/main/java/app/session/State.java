/*
 * Empty abstract base type for states.
 */
package app.session;

public abstract class State {
}
