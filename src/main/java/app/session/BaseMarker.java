/*
 * Empty abstract base type with no fields or methods of its own.
 */
package app.session;

public abstract class BaseMarker {
}
