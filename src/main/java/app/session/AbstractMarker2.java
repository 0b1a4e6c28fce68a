/*
 * Abstract class with no members, so subclasses inherit nothing from it.
 */
package app.session;

public abstract class AbstractMarker2 {
}
