/*
 * Mutable enabled flag that starts false.
 */
package app.session;

public final class SettingsState {
    public boolean enabled;

    public SettingsState() {
        this.enabled = false;
    }
}
