/*
 * Stateless BaseRecord singleton, shared through INSTANCE, adding no fields of its own.
 */
package app.session;

public final class ReadyState extends BaseRecord {
    public static final ReadyState INSTANCE = new ReadyState();
}
