package app.session

import app.session.ServiceContainer
import app.transition.ScreenSnapshot

object SafeCurrentFetcher : Function0<ScreenSnapshot?> {
    override fun invoke(): ScreenSnapshot? {
        // Any Throwable, errors included, becomes null, so callers never see a failure.
        return try {
            ServiceContainer.getInstance().occlusionProvider().currentSnapshot()
        } catch (e: Throwable) {
            null
        }
    }
}
