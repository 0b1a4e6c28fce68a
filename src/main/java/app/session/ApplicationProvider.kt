/*
 * Wraps one Application as a function that returns it on every call.
 */
package app.session

import android.app.Application

class ApplicationProvider(val application: Application) : () -> Application {

    override fun invoke(): Application = application
}
