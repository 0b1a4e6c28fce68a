package app.session

import hh.Function0
import kotlin.jvm.internal.Lambda

internal class ServiceAccessor(private val owner: ServiceContainer) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // Resolves again on each call; nothing is cached.
        return owner.resolveApplication()
    }
}
