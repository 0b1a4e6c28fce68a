/*
 * Declares an empty final class with no fields or methods.
 */
package app.session;

public final class Placeholder {

}
