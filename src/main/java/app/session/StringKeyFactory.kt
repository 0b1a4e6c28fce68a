/*
 * Function object that wraps a string in a new JsonKey on each call.
 */
package app.session

internal object StringKeyFactory : (String) -> JsonKey {
    override fun invoke(value: String): JsonKey = JsonKey(value)
}
