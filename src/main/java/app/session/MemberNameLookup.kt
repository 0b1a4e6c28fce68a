/*
 * Function form of reading a named property from a target object.
 */
package app.session

object MemberNameLookup : Function2<Any, String, Any?> {
    override fun invoke(target: Any, name: String): Any? {
        return PropertyAccessor.readProperty(name, target)
    }
}
