/*
 * Reads a named property off an object through PropertyAccessor, passing the name first.
 */
package app.session

object PropertyGetter : (Any, String) -> Any? {

    override fun invoke(obj: Any, property: String): Any? = PropertyAccessor.readProperty(property, obj)
}
