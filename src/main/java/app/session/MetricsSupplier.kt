/*
 * A singleton zero-argument function that returns ScreenshotModule.getInstance() on each call.
 */
package app.session

import app.screenshot.ScreenshotModule

object MetricsSupplier : () -> Any? {
    override fun invoke(): Any? = ScreenshotModule.getInstance()
}
