/*
 * Declares an abstract base class with no members.
 */
package app.session;

public abstract class RecordBase {
}
