/*
 * Returns the container's Application on each call; the result may be null.
 */
package app.session

import android.app.Application

internal class ServiceAccessor(private val owner: ServiceContainer) : () -> Application? {
    override fun invoke(): Application? {
        return ServiceContainer.getApplication(owner)
    }
}
