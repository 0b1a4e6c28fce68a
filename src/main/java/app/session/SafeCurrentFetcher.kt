/*
 * Fetches the current screen snapshot and turns any thrown failure, including errors, into null.
 */
package app.session

import app.screenshot.ScreenshotModule
import app.transition.ScreenSnapshot

internal object SafeCurrentFetcher : Function0<ScreenSnapshot?> {
    override fun invoke(): ScreenSnapshot? {
        return try {
            ScreenshotModule.getInstance().screenshotRepository().getSnapshot()
        } catch (e: Throwable) {
            null
        }
    }
}
