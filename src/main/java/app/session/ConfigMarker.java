/*
 * Empty marker interface declaring no methods.
 */
package app.session;

public interface ConfigMarker {
}
