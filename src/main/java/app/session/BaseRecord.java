/*
 * Empty abstract base class that declares no fields or methods.
 */
package app.session;

public abstract class BaseRecord {
}
