/*
 * Immutable pairing of a GestureData key with its TouchContext value, both stored as given.
 */
package app.session;

import gesture.GestureData;

public final class ConfigPair {
    public final GestureData key;
    public final TouchContext value;

    public ConfigPair(GestureData key, TouchContext touchContext) {
        this.key = key;
        this.value = touchContext;
    }
}
