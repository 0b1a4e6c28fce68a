package app.session

/** Reads fields by name, private ones included, through the class and its superclasses. */
object PropertyAccessor {
    /** The field's value; null when no class in the hierarchy declares [name] or it can't be read. */
    @JvmStatic
    fun readProperty(name: String, target: Any): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                val field = type.getDeclaredField(name)
                field.isAccessible = true
                return field.get(target)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }
}
