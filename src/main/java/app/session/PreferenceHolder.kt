/*
 * Holds a SharedPrefsWriter and exposes it as a property, with no behaviour of its own.
 */
package app.session

internal class PreferenceHolder(val preferenceHelper: SharedPrefsWriter) {
}
