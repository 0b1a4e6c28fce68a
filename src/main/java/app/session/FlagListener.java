/*
 * Callback told a flag's key and its new boolean value.
 */
package app.session;

public interface FlagListener {
    void onFlagChanged(String key, boolean value);
}
