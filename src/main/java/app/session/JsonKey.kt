/*
 * Wraps a single JSON key string in its own type.
 */
package app.session

class JsonKey(val jsonKey: String)
