/*
 * Single shared instance of State, carrying no fields.
 */
package app.session;

public final class DefaultState extends State {
    public static final DefaultState INSTANCE = new DefaultState();
}
