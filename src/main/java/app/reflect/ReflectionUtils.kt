package app.reflect

/** Reads private members of platform objects by name. */
object ReflectionUtils {

    /**
     * The value of the field [name] declared on [target]'s class or one of its superclasses, or null
     * when there is no such field or it can't be read.
     */
    @JvmStatic
    fun getMemberValue(name: String, target: Any): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                val field = type.getDeclaredField(name)
                field.isAccessible = true
                return field.get(target)
            } catch (_: NoSuchFieldException) {
                type = type.superclass
            } catch (_: Exception) {
                return null
            }
        }
        return null
    }
}
